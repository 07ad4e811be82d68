/*
 * Reads scenario.conf and writes five script files under ./scenario/, plus a shell script that
 * runs ScenarioMain on them in the order connect, add, join, main, leave. loadConfig fills the
 * settings and builds a shuffled list with one bandwidth per node, and nodeCount is the size of
 * that list. generateScripts must write add first, because the add script fills idToEmu, which
 * join, churn and leave read. Node ids start at 2 and are spread round-robin over emu2 onward,
 * while emu1 is the source host with id 1.
 */
package com.sydalor.og.scenario;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScenarioGenerator {

	private final String configFile = "scenario.conf";
	private final String outputDir = "./scenario/";
	private PrintStream[] outputs;	

	//普通に設定可能なパラメータ
	private int channel = 900;
	private String source;
	private String encoder;
	private String[] nodes;
	private int sourceBw = 0;
	private int[] nodeBandwidths;
	private int[] nodeCounts;
	/**
	 * Holds one entry per node, with each node_prop bandwidth repeated by its count, in random
	 * order.
	 */
	private List shuffledBandwidths;
	private int waitTime= 1000; //join時の待ち時間,ms
	private int churnStep = 500; //ms
	private int churnDuration = 6000; //ms
	private ArrayList logs = new ArrayList();
	//内部変数
	private int nodeCount;
	/**
	 * Maps a node id, as a decimal string, to the emulator host name that adds that node.
	 */
	private HashMap idToEmu = new HashMap();
	
	public ScenarioGenerator() {
		try {
			loadConfig();
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("scenario.conf is illegal");
			return;
		}
		
		try {
			generateScripts();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private void loadConfig() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(new File(configFile)));
		String line = reader.readLine();
		ArrayList nodeLines = new ArrayList();
		ArrayList nodeBandwidthList = new ArrayList();
		ArrayList nodeCountList = new ArrayList();
		
		while (line != null) {
			// Each line is matched by its prefix, and the value is what follows the prefix. source
			// and node values are trimmed, but encoder keeps its spaces.
			if (line.startsWith("#")) {
			} else if (line.startsWith("ch=")) {
				this.channel = Integer.parseInt(line.substring(3));
			} else if (line.startsWith("wait_time=")) {
				this.waitTime = Integer.parseInt(line.substring(10));
			} else if (line.startsWith("source=")) {
				this.source = line.substring(7).trim();
			} else if (line.startsWith("encoder=")) {
				this.encoder = line.substring(8);
			} else if (line.startsWith("source_bw=")) {
				this.sourceBw = Integer.parseInt(line.substring(10));
			} else if (line.startsWith("node=")) {
				nodeLines.add(line.substring(5).trim());
			} else if (line.startsWith("node_prop=")) {
				String spec = line.substring(10);
				int endIndex;
				String subspec;
				int bandwidth;
				int count;
				
				// node_prop is a run of [bandwidth,count] groups. For example, "[500,3][1000,2]"
				// adds bandwidths 500 and 1000 and counts 3 and 2. Several node_prop lines add to
				// the same lists.
				while ((endIndex = spec.indexOf("]")) != -1) {
					subspec = spec.substring(1, endIndex);
					bandwidth = Integer.parseInt(subspec.substring(0, subspec.indexOf(",")));
					count = Integer.parseInt(subspec.substring(subspec.indexOf(",")+1));
					nodeBandwidthList.add(bandwidth);
					nodeCountList.add(count);
					spec = spec.substring(endIndex+1);
				}
			} else if (line.startsWith("churn=")) {
				String spec = line.substring(6);
				int endIndex;
				String subspec;
				int interval;
				int time;
				
				endIndex = spec.indexOf("]");	
				// A churn line without "]" breaks out of the whole read loop, so no later config
				// lines are read.
				if (endIndex == -1) break;
				subspec = spec.substring(1, endIndex);
				// For example, "[500,6000]" sets churnStep to 500 and churnDuration to 6000.
				interval = Integer.parseInt(subspec.substring(0, subspec.indexOf(",")));
				time = Integer.parseInt(subspec.substring(subspec.indexOf(",")+1));
				
				this.churnStep = interval;
				this.churnDuration = time;
			} else if (line.startsWith("log=")) {
				String name = line.substring(4);
				this.logs.add(Integer.parseInt(name.trim()));
			} else if (line.equals("")){ 
			} else {
				//未知のパラメータ
				System.out.println("UNKNOWN PARAMETER:" + line);
			}
			line = reader.readLine();
		}
		reader.close();
		
		nodes = new String[nodeLines.size()];
		nodeLines.toArray(nodes);
		
		nodeBandwidths = new int[nodeBandwidthList.size()];
		int i = 0;
		for (Iterator it = nodeBandwidthList.iterator(); it.hasNext(); ) {
			int bandwidth = ((Integer)it.next()).intValue();
			this.nodeBandwidths[i++] = bandwidth;
		}
		
		nodeCounts = new int[nodeCountList.size()];
		i = 0;
		for (Iterator it = nodeCountList.iterator(); it.hasNext(); ) {
			int count = ((Integer)it.next()).intValue();
			this.nodeCounts[i++] = count;
		}
		shuffledBandwidths = new ArrayList(); 
		// The two arrays have equal length because each group adds to both lists. For example,
		// {500, 1000} with counts {3, 2} gives five entries, so nodeCount is 5.
		for (i = 0; i < nodeBandwidths.length; i++) {
			for (int j = 0; j < nodeCounts[i]; j++) shuffledBandwidths.add(nodeBandwidths[i]);
		}
		nodeCount = shuffledBandwidths.size();
		Collections.shuffle(shuffledBandwidths);
	}
	
	private void generateScripts() throws IOException {
		// File names carry nodeCount, so configs with different node totals write separate script
		// sets. The shell script goes to the working directory.
		PrintStream mainFile = new PrintStream("scenario"+this.nodeCount+".sh");

		this.outputs = new PrintStream[5];
		this.outputs[0] = this.openScript("connect"+nodeCount);
		this.outputs[1] = this.openScript("add"+nodeCount);
		this.outputs[2] = this.openScript("join"+nodeCount);
		this.outputs[3] = this.openScript("main"+nodeCount);
		this.outputs[4] = this.openScript("leave"+nodeCount);
		
		mainFile.print("java -cp classes com.sydalor.og.scenario.ScenarioMain ");
		
		//コネクション確立

		writeConnectScript(this.outputs[0]);
		mainFile.print("./scenario/connect"+this.nodeCount+" ");
		System.out.println("connect file is succeeded");
		
		writeAddScript(this.outputs[1]);
		mainFile.print("./scenario/add"+this.nodeCount+" ");
		System.out.println("add file is succeeded");
		
		//ノードにランダムな帯域を割り当ててJoinさせる
		writeJoinScript(this.outputs[2]);
		mainFile.print("./scenario/join"+this.nodeCount+" ");
		System.out.println("join file is succeeded");

		//main script
		writeChurnScript(this.outputs[3]);
		mainFile.print("./scenario/main"+this.nodeCount+" ");
		System.out.println("main file is succeeded");
		
		//Leaveスクリプト
		writeLeaveScript(this.outputs[4]);
		mainFile.print("./scenario/leave"+this.nodeCount+" ");
		System.out.println("leave file is succeeded");
		
		for (int i = 0; i < this.outputs.length; i++) {
			this.outputs[i].close();
		}
		mainFile.close();
		
		System.out.println("complete ...");
		System.out.println("#######################################");
		System.out.println("################ SUCCESS ##############");
		System.out.println("#######################################");
		System.out.println("You can exec scenario by scenario"+this.nodeCount+".sh");
		System.out.println(".ex");
		System.out.println("sh scenario"+this.nodeCount+".sh");
	}
	
	private void writeAddScript(PrintStream out) {
		// The source node has id 1 on emu1 and gets an extra argument of channel + 10000, for
		// example 10900 for channel 900.
		out.println("send emu1 add 1 " + (this.channel + 10000));
		//add対象のスクリプトを生成
		int id = 2;
		int nodeIndex = 0;

		for (int k = 0; k < this.nodeCount; k++) {
			// Hosts are taken round-robin. With two node= lines, ids 2, 3, 4 and 5 go to emu2,
			// emu3, emu2 and emu3.
			if (nodeIndex == this.nodes.length) nodeIndex = 0;
			String emu = "emu" + (nodeIndex+2);
			String idText = id+"";
			out.println("send " + emu + " add " + idText);
			this.idToEmu.put(idText, emu);
			nodeIndex++;
			id++;
		}
		out.println("end");
	}

	private void writeJoinScript(PrintStream out) {
		//コンテンツの配送
		out.println("send emu1 stream 1 " + this.channel +" encoder:" + this.encoder+ " bw:" + this.sourceBw);
		// The source stream and each join are followed by waitTime ms, so nodes join one at a
		// time.
		out.println("wait " + this.waitTime);
		int id = 2;
		for (int k = 0; k < this.nodeCount; k++) {
			String emu = (String)this.idToEmu.get(id+"");
			// remove(0) uses up shuffledBandwidths, so this method gives out each value once and can
			// only run once per loadConfig.
			out.println("send " + emu + " join " + id + " " + this.channel  + " source:" + this.source + " bw:" + this.shuffledBandwidths.remove(0));
			out.println("wait " + this.waitTime);
			id++;
		}
		out.println("end");
	}

	private void writeLeaveScript(PrintStream out) {
		out.println("send emu1 leave 1 " + this.channel);
		int id = 2;		
		for (int k = 0; k < this.nodeCount; k++) {
			String emu = (String)this.idToEmu.get(id+"");
			out.println("send " + emu + " leave " + id + " " + this.channel);
			id++;
		}
		out.println("end");
	}
	
	private void writeChurnScript(PrintStream out) {
		
		out.println("start");
		int time = 0;
		int maxTime = 0;
		// This is the number of churn events, for example 6000 / 500 = 12. Integer division drops
		// any remainder.
		int churnCount = this.churnDuration / this.churnStep;
		for (int k = 0; k < churnCount; k++) {
			// Picks a node id uniformly from 2 to nodeCount + 1, so the same node may be picked
			// more than once.
			int nodeId = (int)(this.nodeCount * Math.random()) + 2;
			String emu = (String)this.idToEmu.get(nodeId+"");
			// Gaps are exponential with mean churnStep. For example, a draw of 0.7 with churnStep
			// 500 adds 350 ms.
			time += (int)(this.nextExponential() * this.churnStep);
			out.println("schedule " + time + " send " + emu + " churn " + nodeId + " " + this.channel);
			if (time > maxTime) {
				maxTime = time;
			}
		}
		// The end line fires 60 s after the last churn event, and then runFiles moves on to the
		// leave script.
		out.println("schedule " + (maxTime+60000) + " end");
		out.flush();
	}
	
	private void writeConnectScript(PrintStream out) {
		out.println("connect emu1 " + this.source + " 50000");
		out.println("wait 100");
		//connect対象のスクリプトを生成
		for (int i = 0; i < this.nodes.length; i++) {
			// Host emu(i+2) is the i-th node= line, which matches the names that writeAddScript
			// assigns.
			out.println("connect emu" + (i+2) + " " + nodes[i] + " 50000");
			out.println("wait 100");
			out.flush();
		}
		out.println("end");
	}
	
	private PrintStream openScript(String name) throws IOException {
		// mkdir returns false if the directory already exists. If it cannot be made, the
		// FileOutputStream below throws.
		new File(this.outputDir).mkdir();
		name = this.outputDir + name;
		PrintStream out = null;
		try {
			File f = new File(name);
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
		} catch (IOException e) {
			throw e;
		}
		return out;
	}
	
	private double nextExponential() {
		// Draws an exponential value with mean 1 by the inverse transform. 1 - random() lies in
		// (0, 1], so the log is finite.
		return -Math.log(1 - Math.random());
	}
	
	public static void main(String[] args) {
		new ScenarioGenerator();
	}

}
