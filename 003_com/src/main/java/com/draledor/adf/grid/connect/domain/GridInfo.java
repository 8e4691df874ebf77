/*
 * Carries a grid's description between members through GemFire DataSerializable. toData writes the
 * five strings, then the JMX port and the two flags, and fromData reads them back in exactly that
 * order. The constructors set only the name and locators; the setters fill in the other fields one
 * by one.
 */
package com.draledor.adf.grid.connect.domain;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What a grid tells about itself: its name, locators ("host[port],..."), group, WAN area, JMX
 * manager, whether it is the master grid, and whether it is connected.
 */
public class GridInfo implements DataSerializable {

	/**
	 * Used only by Java serialization; on the GemFire path the object goes through toData and
	 * fromData.
	 */
	private static final long serialVersionUID = 2917345164750339582L;

	private String gridName;
	private String locators;
	private String defaultGroup;
	private String wanArea;
	private String jmxAddress;
	private int jmxManagerPort;
	private boolean master;
	private boolean connected;

	/**
	 * GemFire builds the object with this constructor before fromData fills in its fields.
	 */
	public GridInfo() {
	}

	public GridInfo(String gridName) {
		this.gridName = gridName;
	}

	public GridInfo(String gridName, String locators) {
		this.gridName = gridName;
		this.locators = locators;
	}

	public String getGridName() {
		return gridName;
	}

	public void setGridName(String gridName) {
		this.gridName = gridName;
	}

	public String getLocators() {
		return locators;
	}

	public void setLocators(String locators) {
		this.locators = locators;
	}

	public String getDefaultGroup() {
		return defaultGroup;
	}

	public void setDefaultGroup(String defaultGroup) {
		this.defaultGroup = defaultGroup;
	}

	public String getWanArea() {
		return wanArea;
	}

	public void setWanArea(String wanArea) {
		this.wanArea = wanArea;
	}

	public String getJmxAddress() {
		return jmxAddress;
	}

	public void setJmxAddress(String jmxAddress) {
		this.jmxAddress = jmxAddress;
	}

	public int getJmxManagerPort() {
		return jmxManagerPort;
	}

	public void setJmxManagerPort(int jmxManagerPort) {
		this.jmxManagerPort = jmxManagerPort;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// The order of these writes is the wire format: fromData must read in the same order, and
		// a new field has to be added to both methods together. DataSerializer.writeString accepts
		// null, so unset strings come back as null.
		DataSerializer.writeString(gridName, out);
		DataSerializer.writeString(locators, out);
		DataSerializer.writeString(defaultGroup, out);
		DataSerializer.writeString(wanArea, out);
		DataSerializer.writeString(jmxAddress, out);
		// Primitives are written as raw values, so an unset port travels as 0 and unset flags
		// travel as false.
		out.writeInt(jmxManagerPort);
		out.writeBoolean(master);
		out.writeBoolean(connected);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		gridName = DataSerializer.readString(in);
		locators = DataSerializer.readString(in);
		defaultGroup = DataSerializer.readString(in);
		wanArea = DataSerializer.readString(in);
		jmxAddress = DataSerializer.readString(in);
		jmxManagerPort = in.readInt();
		master = in.readBoolean();
		connected = in.readBoolean();
	}

	@Override
	public String toString() {
		return "GridInfo [gridName=" + gridName + ", locators=" + locators + ", defaultGroup=" + defaultGroup + ", wanArea=" + wanArea
				+ ", jmxAddress=" + jmxAddress + ", jmxManagerPort=" + jmxManagerPort + ", master=" + master + ", connected=" + connected
				+ "]";
	}
}
