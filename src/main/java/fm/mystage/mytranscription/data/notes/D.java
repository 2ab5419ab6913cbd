/*
 * Note D, built with base frequency 73.416 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class D extends AbstractNote {

	public D(int level) {
		super(73.416, "D", level);
	}

}
