package com.sydalor.og.gui;

import com.sydalor.og.manager.ChannelManager;
import com.sydalor.uni.protocol.service.ServicePacket;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Opens a small Swing window with one text field. Pressing Enter clears the field and wraps its
 * text in a ServicePacket, then passes it to the ChannelManager's onPacket. Without a handler, it
 * prints the text instead.
 */
public class StreamingText implements ActionListener {

	private ChannelManager handler;
	private JFrame frame;
	private JTextField input;
	
	public StreamingText(ChannelManager handler) {
		this.handler = handler;
		buildWindow();
	}
	
	/**
	 * ウィンドウの生成
	 */
	private void buildWindow() {
		frame = new JFrame("streaming textbox");
		input = new JTextField("");
		input.addActionListener(this);
		frame.getContentPane().add(input);
		frame.setSize(320, 100);
		frame.setVisible(true);
	}
	
	/* （非 Javadoc）
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
		String txt = input.getText();
		input.setText("");		// 送ったらリセット
		if (handler != null) {
			// Text bytes use the platform default encoding; the three header values are fixed for
			// every message.
			byte data[] = ServicePacket.build((short) 1,
											  (byte) 1,
											  (byte) 5,
											  txt.getBytes());
			// The first argument is always null here.
			handler.onPacket(null, data);
		} else {
			System.out.println("txt:" + txt);
		}
	}
	
	/**
	 * テスト用
	 */
	public static void main(String[] args) {
		new StreamingText(null);
	}
}
