/*
 * Keeps a fixed layout of comma-separated integer records in a record store. Records 1 to rows
 * hold one grid row each, the next extraRecords hold raw bytes addressed by offset, and the record
 * after those holds the stats array. open must run before any other call: on a new store it seeds
 * every record with zeros, then loads grid and stats into memory. writeRecord, readRecord and
 * hasLongRecord add rows+1 to the caller's index, so index 0 is the first extra record. setStat
 * changes one stat in memory and rewrites the whole stats record.
 */
import javax.microedition.rms.RecordStore;

public final class SaveStore implements CardData
{
private RecordStore store = null;
Csv owner;
//行数(每行一条记录)
public int rows = 0;
//每条记录的列数
public int cols = 0;
//记录的额外数
public int extraRecords = 0;
public int[][] grid;
public int[] stats = null;
public int statCount = 0;
public boolean freshlyCreated = false;
public SaveStore(Csv owner, int rows, int cols, int extraRecords,
		int statCount)
{
	this.owner = owner;
	this.rows = rows;
	this.cols = cols;
	this.extraRecords = extraRecords;
	this.statCount = statCount;
	this.grid = new int[this.rows][this.cols];
	this.stats = new int[this.statCount];
}
public final void open()
{
	try {
		this.store = RecordStore.openRecordStore("Rich3Store", true);
		String temp = "0";
		/**
		 * 初始化
		 */
		if (this.store.getNumRecords() == 0) {
			this.freshlyCreated = true;
			// Gives each row record exactly cols fields, e.g. cols=3 builds "0,0,0".
			for (int k = 0; k < this.cols - 1; k++)
				temp += ",0";
			// Records added to a new store take IDs 1, 2, 3 in order, which is why rows occupy IDs
			// 1 to rows and row r is read from ID r+1 below.
			for (int k = 0; k < this.rows; k++)
				this.store.addRecord(temp.getBytes(), 0,
						temp.getBytes().length);
			temp = "0";
			for (int i = 0; i < this.extraRecords; i++)
				this.store.addRecord(temp.getBytes(), 0, temp.getBytes().length);
			temp = "0";
			for (int i = 0; i < this.statCount - 1; i++)
				temp += ",0";
			this.store.addRecord(temp.getBytes(), 0, temp.getBytes().length);
		}
		for (int row = 0; row < this.rows; row++) {
			// A row that fails to read is left null.
			this.grid[row] = readInts(row + 1);
		}
		// Stats sit after rows and extra records, e.g. rows=4 and extraRecords=2 put them at ID 7.
		this.stats = readInts(this.rows + this.extraRecords + 1);
	} catch (Exception e) {
	}
}
public final void close()
{
	try {
		this.store.closeRecordStore();
		this.store = null;
	} catch (Exception e) {
	}
}
/**
 *
 * //写额外记录
 *
 */
public final void writeRecord(int recordID, byte[] data)
{
	try {
		int realID = recordID + this.rows + 1;
		this.store.setRecord(realID, data, 0, data.length);
	} catch (Exception e) {
	}
}
/**
 *
 * //读额外记录
 *
 */
public final byte[] readRecord(int recordID)
{
	byte[] data = null;
	try {
		int realID = recordID + this.rows + 1;
		data = this.store.getRecord(realID);
	} catch (Exception e) {
	}
	return data;
}
/**
 *
 * 写整数数组(逗号分隔)
 *
 */
public final void writeInts(int recordID, int[] data)
{
	try {
		// An empty array throws here, so nothing is written.
		String temp = data[0] + "";
		for (int k = 1; k < data.length; k++)
			temp += "," + data[k];
		this.store.setRecord(recordID, temp.getBytes(), 0, temp.getBytes().length);
	} catch (Exception e) {
	}
}
/**
 *
 * 读整数数组(逗号分隔)
 *
 */
public final int[] readInts(int recordID)
{
	int[] numbers = null;
	byte[] data = null;
	String temp = null;
	String[] fields = null;
	try {
		data = this.store.getRecord(recordID);
		temp = new String(data);
		fields = Csv.split(temp);
	   // The array exists before parsing, so a bad field mid-way returns it with the remaining
	   // entries left at zero.
	   numbers = new int[fields.length];
		for (int k = 0; k < numbers.length; k++)
			numbers[k] = Integer.parseInt(fields[k]);
	} catch (Exception e) {
	}
	return numbers;
}
/**
 *
 * //写统计值并保存
 *
 */
public final void setStat(int type, int value)
{
	try {
		this.stats[type] = value;
		this.writeInts(this.rows + this.extraRecords + 1, this.stats);
	} catch (Exception e) {
	}
}
public final boolean hasLongRecord(int recordID)
{
	int length = 0;
	try {
		int realID = recordID + this.rows + 1;
		length = this.store.getRecordSize(realID);
	} catch (Exception e) {
	}
	// A missing record leaves length at 0 and gives false.
	if (length > 20)return true;
	return false;
}
}
