/*
 * Holds a chord's name and mutable containers for its notes, its note names and its analysis
 * results keyed by result class. Callers fill the containers through the getters or replace the
 * notes and results with the setters. The bass note and scale are not derived here: both getters
 * always return null.
 */
package fm.mystage.mytranscription.data.guitar.chords.inherit;

import fm.mystage.mytranscription.data.inherit.AnalyzeResult;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AbstractChord implements Chord {

	protected List<Note> notes = new ArrayList<Note>();

	/**
	 * Holds at most one result per result class, because a second put with the same class key
	 * replaces the first one.
	 */
	protected Map<Class<? extends AnalyzeResult>, AnalyzeResult> results = new HashMap<Class<? extends AnalyzeResult>, AnalyzeResult>();

	protected HashSet<String> noteNames = new HashSet<String>();

	protected String name;

	public AbstractChord(String name) {
		this.name = name;
	}

	@Override
	public Note getBassNote() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public HashSet<String> getNoteNames() {
		return noteNames;
	}

	@Override
	public List<Note> getNotes() {
		return notes;
	}

	public Map<Class<? extends AnalyzeResult>, AnalyzeResult> getResults() {
		return results;
	}

	@Override
	public Scale getScale() {
		return null;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}

	public void setResults(
			Map<Class<? extends AnalyzeResult>, AnalyzeResult> results) {
		this.results = results;
	}

}
