package com.sydalor.og.manager;

/**
 * Event carrying an id and a name. Its accessors are visible only inside this package.
 */
public class NamedEntry extends ManagerEvent {

	private int id = -1;
	private String name = null;

	/**
	 * constructor
	 * 
	 * @param id
	 * @param name
	 */
	public NamedEntry(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * getName
	 * 
	 * @return return name
	 */
	String getName() {
		return name;
	}

	/**
	 * setName
	 * 
	 * @param name
	 */
	void setName(String name) {
		this.name = name;
	}

	/**
	 * getId
	 * 
	 * @return int
	 */
	int getId() {
		return id;
	}

	/**
	 * setId
	 * 
	 * @param id
	 */
	void setId(int id) {
		this.id = id;
	}

}
