/*
 * Note F, built with base frequency 87.307 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class F extends AbstractNote {

	public F(int level) {
		super(87.307, "F", level);
	}

}
