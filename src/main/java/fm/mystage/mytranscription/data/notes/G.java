/*
 * Note G, built with base frequency 97.999 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class G extends AbstractNote {

	public G(int level) {
		super(97.999, "G", level);
	}

}
