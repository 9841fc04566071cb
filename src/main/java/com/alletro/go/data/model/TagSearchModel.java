package com.alletro.go.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Describes one tag record as Gson reads it from JSON, covering its part and inventory links,
 * warehouse, lot and serial, status, quantity, location, three timestamps, the last read's rssi,
 * antenna and phase, and the hub it belongs to. All fields but one take their JSON key from the
 * annotation, and found is the exception. Getters and setters read and write the fields directly
 * without checks. toString prints every field, with found second after id, for logging.
 */
public class TagSearchModel {

	@SerializedName("id")
	private String id;

	@SerializedName("partId")
	private String partId;

	@SerializedName("warehouseName")
	private String warehouseName;

	@SerializedName("lotSerial")
	private String lotSerial;

	@SerializedName("status")
	private String status;

	@SerializedName("quantity")
	private int quantity;

	@SerializedName("location")
	private String location;

	@SerializedName("inventoryId")
	private String inventoryId;

	/**
	 * Gson reads the three dates as whole numbers; if a key is missing the field stays 0, so 0
	 * means the date was not sent.
	 */
	@SerializedName("creationDate")
	private long creationDate;

	@SerializedName("lastModifiedDate")
	private long lastModifiedDate;

	@SerializedName("lastScanDate")
	private long lastScanDate;

	/**
	 * These three ints default to 0 when absent, so a 0 cannot tell a missing read from a real
	 * zero value.
	 */
	@SerializedName("rssi")
	private int rssi;

	@SerializedName("antenna")
	private int antenna;

	@SerializedName("phase")
	private int phase;

    /**
     * Has no annotation, so Gson uses the field name found as the JSON key; without that key in
     * the JSON the field is false until setFound changes it.
     */
    private boolean found;

    @SerializedName("hubId")
    private String hubId;

	public String getId() {
		return id;
	}

	public String getPartId() {
		return partId;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public String getLotSerial() {
		return lotSerial;
	}

	public String getStatus() {
		return status;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getLocation() {
		return location;
	}

	public String getInventoryId() {
		return inventoryId;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	public long getLastScanDate() {
		return lastScanDate;
	}

	public int getRssi() {
		return rssi;
	}

	public int getAntenna() {
		return antenna;
	}

	public int getPhase() {
		return phase;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPartId(String partId) {
		this.partId = partId;
	}

	public void setWarehouseName(String warehouseName) {
		this.warehouseName = warehouseName;
	}

	public void setLotSerial(String lotSerial) {
		this.lotSerial = lotSerial;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setInventoryId(String inventoryId) {
		this.inventoryId = inventoryId;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public void setLastScanDate(long lastScanDate) {
		this.lastScanDate = lastScanDate;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setAntenna(int antenna) {
		this.antenna = antenna;
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

    public boolean isFound() {
        return found;
    }

    /**
     * The only way code can mark a tag as found after parsing, apart from a found key in the JSON.
     */
    public void setFound(boolean found) {
        this.found = found;
    }

    public String getHubId() {
        return hubId;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }

    @Override
    public String toString() {
        return "TagSearchModel{" +
                "id='" + id + '\'' +
                ", found=" + found +
                ", partId='" + partId + '\'' +
                ", warehouseName='" + warehouseName + '\'' +
                ", lotSerial='" + lotSerial + '\'' +
                ", status='" + status + '\'' +
                ", quantity=" + quantity +
                ", location='" + location + '\'' +
                ", inventoryId='" + inventoryId + '\'' +
                ", creationDate=" + creationDate +
                ", lastModifiedDate=" + lastModifiedDate +
                ", lastScanDate=" + lastScanDate +
                ", rssi=" + rssi +
                ", antenna=" + antenna +
                ", phase=" + phase +
                ", hubId='" + hubId + '\'' +
                '}';
    }
}
