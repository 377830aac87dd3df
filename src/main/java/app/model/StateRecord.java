/*
 * Holds a set of record fields, of which update() writes only the subset that mode picks. Mode 0
 * sets id and time, 1 adds length, 2 adds label too, and 3 sets id and label only. Any other mode
 * leaves every field unchanged.
 */
package app.model;

public class StateRecord {

	public int id = 0;
	public long time = 0;
	public long length = 0;
	public String label = null;	
	public boolean enabled;
	public boolean flag = false;
	// selects which fields update() sets
	public int mode = 0;
	
	public StateRecord(int mode) {
		this.mode = mode;
	}

	public void update(int id, long time, long length, String label) {
		switch(mode) {
			case 0:
				this.id = id;
				this.time = time;
				break;
			case 1:
				this.id = id;
				this.time = time;
				this.length = length;
				break;
			case 2:
				this.id = id;
				this.label = label;
				this.time = time;
				this.length = length;
				break;
			case 3:
				this.id = id;
				this.label = label;
				break;
		}
	}
}
