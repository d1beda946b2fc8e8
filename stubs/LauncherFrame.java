/*
 * Stand-in for the real launcher, which can't be had here. The loader starts it in a second JVM
 * as net.minecraft.LauncherFrame from the downloaded jar: it opens a window, prints the line
 * "launchVerified" that the loader waits for, and ends when its window is closed.
 */
package net.minecraft;

import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class LauncherFrame {
	public static void main(String[] args) {
		Frame frame = new Frame("Stand-in launcher");
		frame.add(new Label("The stand-in launcher is running."));
		frame.setSize(320, 120);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
		System.out.println("launchVerified");
	}
}
