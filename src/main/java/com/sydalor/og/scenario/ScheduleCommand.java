/*
 * Handles "schedule <delay> <command...>" and "schedule <delay>,<period> <command...>". The words
 * after the time become a command that the ScenarioMain timer runs once, or every period ms. When
 * a task fires it starts a new thread, which rebuilds the command text and passes it to the
 * current script reader's executeCommand. A blocking command such as send therefore does not hold
 * up the timer thread.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

import java.io.PrintStream;
import java.util.TimerTask;

public class ScheduleCommand implements Command {

	private static final String[] scheduleNames = new String[] {"schedule"};
	
	private PrintStream out;
	private ScenarioMain main;
	
	public ScheduleCommand() {
	}

	public String[] getNames() {
		return this.scheduleNames;
	}

	public String getUsage() {
		return "shchedule <time> <command>\n"
			+ "shchedule <time>,<time> <command>\n";
	}

	public boolean execute(CommandContext context) throws Exception {
		this.out = context.getOut();
		this.main = (ScenarioMain) context.getSession();
		String[] args = context.getArgs();
		
		if (args == null || args.length < 2) {
			this.out.println("Illegal Arguments!!");
			return false;
		}
		String time = args[0];
		int split = time.indexOf(",");
		// For example, "1500,1000 send emu2 churn 3 900" splits at the comma into delay 1500 and
		// period 1000. Without a comma, the whole token is the delay.
		if (split == -1) {
			int t = Integer.parseInt(time); //遅延時間
			String[] subArg = new String[args.length - 1];
			for (int i = 0; i < subArg.length; i++) {
				subArg[i] = args[i + 1];
			}
			this.main.scheduleAt(new ScheduleTask(this.main, subArg), t);
		} else {
			int delay = Integer.parseInt(time.substring(0, split));
			int period = Integer.parseInt(time.substring(split+1, time.length()));
			String[] subArg = new String[args.length - 1];
			for (int i = 0; i < subArg.length; i++) {
				subArg[i] = args[i + 1];
			}
			this.main.scheduleRepeating(new ScheduleTask(this.main, subArg), delay, period);
		}

		return false;
	}
	
	private class ScheduleTask extends TimerTask {
		
		private ScenarioMain main;
		private String[] commandArgs;
		
		ScheduleTask(ScenarioMain main, String[] commandArgs) {
			this.main = main;
			this.commandArgs = commandArgs;
		}
		
		public void run() {
			//別スレッドから命令実行
			new Thread(new ScheduleRunnable(this.main, this.commandArgs)).start();
		}
		
		private class ScheduleRunnable implements Runnable {
			private ScenarioMain main;
			private String[] commandArgs;
			
			ScheduleRunnable(ScenarioMain main, String[] commandArgs) {
				this.main = main;
				this.commandArgs = commandArgs;
			}
			
			public void run() {
				String command = "";
				for (String arg : this.commandArgs) command += arg + " ";
				// Uses whichever ShellRunnable is current when the task fires, which may belong to
				// a later script file.
				this.main.getScriptReader().executeCommand(command);
			}
		}
	}

}
