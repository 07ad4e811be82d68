/*
 * Shows a splash window on a separate thread until told to stop. start creates at most one thread,
 * which builds its own SWT display and shell, centers the shell on screen and redraws a status
 * line every 200 ms. setMessage replaces the shared status text that the next tick shows. stop
 * interrupts the thread, which disposes its resources and returns.
 */
package com.sydalor.og.gui;

import com.sydalor.og.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * スプラッシュウィンドウを表示するクラス
 * スレッドで動くよ
 */
public class SplashWindow implements Runnable {

	private static Thread splashThread = null;		//スレッド

	private static String message = Messages.splashInit;	//ステータスメッセージ
	
	
	/**
	 * テスト表示用プログラム
	 */
	public static void main(String[] args) {
		SplashWindow.start();
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SplashWindow.stop();
	}
	
	private SplashWindow() { }
	
	/**
	 * スレッド起動 
	 */
	public void run() {
		showSplash();
	}
	
	/**
	 * スプラッシュウィンドウの表示（スレッド）
	 */
	public static synchronized void start() {
		if (splashThread == null) {
			// Because start and stop are synchronized on the class and check the field, only one
			// splash thread exists at a time, and start may be called again after stop.
			splashThread = new Thread(new SplashWindow());
			splashThread.start();
		}
	}
	
	/**
	 * スプラッシュウィンドウの終了
	 */
	public static synchronized void stop() {
		if (splashThread != null) {
			// If the interrupt lands outside the sleep, the flag stays set, so the next
			// Thread.sleep throws at once and the loop still ends.
			splashThread.interrupt();
			splashThread = null;
		}
	}

	/**
	 * メッセージをセットする
	 */
	public static void setMessage(String s) {
		if (s != null) {
			message = s;
		}
	}
	
	/**
	 * SWTベースでスプラッシュウィンドウ表示
	 * ローディング表示付き
	 */
	private void showSplash() {
		Display  display = new Display();
		Shell splashWindow = new Shell(SWT.ON_TOP);
		splashWindow.setText("SplashWindow");
		splashWindow.setLayout(new GridLayout(1, false));
		
		Label imageL = new Label(splashWindow, SWT.NONE);
		Image image = null;
		// 一応・・・イメージが無くても表示はできるようにしておく
		try {
			// The path is relative to the working directory; if loading fails, the label stays
			// empty and the window still opens.
			image = new Image(display, "looc.gif");
			imageL.setImage(image);
		} catch (Exception e) {
			System.out.println("not found Splash Window image");
		}

		Label statusL = new Label(splashWindow, SWT.NONE);
		statusL.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		splashWindow.pack();
		
		// 中央寄せ
		Rectangle splashRect = splashWindow.getBounds();
		Rectangle desktopRect = display.getBounds();
		// For a 1920-wide desktop and a 400-wide shell, x = (1920 - 400) / 2 = 760.
		splashWindow.setLocation(
					(desktopRect.width - splashRect.width ) / 2,
					(desktopRect.height - splashRect.height ) / 2
				);
		
		splashWindow.open();
		
		String dot = " ";
		while (true) {
			dot += "lll";		//表示が55バイトを超えたらリセットする
			String msg = message + " " + dot;
			// Bytes are counted in the platform default encoding; the overlong msg is still shown
			// this tick, and the reset takes effect on the next one.
			if (msg.getBytes().length > 55) {
				dot = " ";
			}
			statusL.setText(msg);
			// The display belongs to this thread, so only this loop can dispatch its paint events.
			while (display.readAndDispatch()) {}	//描画のためイベントを処理する
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				if (image != null) {
					image.dispose();
				}
				splashWindow.dispose();
				display.dispose();
				return;
			}
		}
	}
}
