/*
 * Note C, built with base frequency 65.406 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class C extends AbstractNote {

	public C(int level) {
		super(65.406, "C", level);
	}

}
