/*
 * Stand-in for the rs plug-in (rs.RSActionListener in rs.jar) that the node loads from
 * Config.installDir: it logs each command it is handed. The build packages it alone as rs.jar.
 */
package rs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class RSActionListener implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		System.out.println("[rs] " + e.getActionCommand());
	}
}
