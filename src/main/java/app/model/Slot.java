/*
 * Pairs an integer key with a mutable StateRecord; both fields are public and can be reassigned.
 */
package app.model;

public class Slot {

	public int key;

	public StateRecord state;
	
	public Slot(int aKey, StateRecord aState) {
		this.key = aKey;
		this.state = aState ;
	}

}
