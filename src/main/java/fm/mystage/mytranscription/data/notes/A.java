/*
 * Note A, built with base frequency 110.0 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class A extends AbstractNote {

	public A(int level) {
		super(110.0, "A", level);
	}

}
