package de.milavan.starter;

import java.io.File;
import java.io.IOException;

public class Starter {
	
	private File startScript = null;
	private String type = null;
	
	public static void main(String[] args) {
		new Starter(args);

	}
	
	public Starter(String[] args) {
		System.out.println("start");
		type = args[2];
		startScript = new File(args[3]);
		if (type.equals("server_stop"))
			processStop();
		else if (type.equals("server_restart"))
			processRestart();
		
	}
	
	private void processStop() {
		try {Thread.sleep(4000);} catch (Exception ex) {}
	}
	
	private void processRestart() {
		try {Thread.sleep(5000);} catch (Exception ex) {}
		startUp();
	}
	
	private void startUp() {
		try {
			String cmd = startScript.getName();
			ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/C", "start cmd /C " + cmd);
			builder.directory(startScript.getParentFile());
			builder.redirectErrorStream(true);
			builder.start();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
