/*
 * Jackson key deserializer that turns a note-name key back into the note object held in the Notes
 * registry.
 */
package fm.mystage.mytranscription.data;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import fm.mystage.mytranscription.data.notes.Notes;

/**
 * Reads a map key written as a note's full name, e.g. "C1", back as the registered note.
 */
public class ResultMapDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) {
        // A name missing from the registry maps to null, not an exception.
        return Notes.INSTANCES.get(key);
    }
}
