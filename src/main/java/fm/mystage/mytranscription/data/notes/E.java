/*
 * Note E, built with base frequency 82.407 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class E extends AbstractNote {

	public E(int level) {
		super(82.407, "E", level);
	}

}
