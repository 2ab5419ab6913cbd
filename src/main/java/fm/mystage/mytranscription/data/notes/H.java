/*
 * Note H, built with base frequency 123.471 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class H extends AbstractNote {

	public H(int level) {
		super(123.471, "H", level);
	}

}
