/*
 * Note GisAs, built with base frequency 103.826 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class GisAs extends AbstractNote {

	public GisAs(int level) {
		super(103.826, "GisAs", level);
	}

}
