/*
 * Static helpers for debugging and persistence. They delete files in the logs directory, write
 * objects as JSON and number arrays as text lines, and read JSON back with map-key deserializers
 * registered for every note class in the registry. They also round up to a power of two. The
 * output_file counter is shared by all writeoutSample overloads, so each call writes a new
 * numbered file. The writers catch exceptions and print only the message, so write failures never
 * reach the caller.
 */
package fm.mystage.mytranscription.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import fm.mystage.mytranscription.data.ResultMapDeserializer;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class Misc {

    /**
     * Static and never reset, so numbering continues across all writeoutSample calls for the life
     * of the class.
     */
    public static int output_file = 0;

    /**
     * Deletes only regular files directly inside logs; subdirectories and their contents remain. A
     * missing directory makes listFiles return null, and then nothing happens.
     */
    public static void deleteLogs() {
        File file = new File("logs");
        File[] infiles = file.listFiles();
        if (infiles != null) {
            for (File infile : infiles) {
                if (infile.isFile()) {
                    infile.delete();
                }
            }
        }
    }

    /**
     * With a number it tries prefix_0.json, prefix_1.json and so on and returns the first name not
     * on disk. Without one it returns prefix.json, which is then written over.
     */
    private static String getFileName(String prefix, String path, Integer i) {
        String filename = path + "/" + prefix + (i == null ? "" : "_" + i) + ".json";
        File file = new File(filename);
        if (file.exists() && i != null) {
            return getFileName(prefix, path, i + 1);
        } else {
            return filename;
        }
    }

    /**
     * Starts at 2 and doubles until the value reaches or passes limit. A limit of 100 gives 128,
     * 128 gives 128, and any limit of 2 or less gives 2.
     */
    public static Integer getPowerOfTwo(Integer limit) {
        return getPowerOfTwo(null, limit);
    }

    private static Integer getPowerOfTwo(Integer runner, Integer limit) {
        if (runner == null) {
            runner = 2;
        }
        if (runner >= limit) {
            return runner;
        } else {
            return getPowerOfTwo(runner * 2, limit);
        }
    }

    public static <T> T loadJSON(Class<T> clazz, String filename, String path) {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        List<Class<? extends Note>> classes = new ArrayList<Class<? extends Note>>();

        // Registers one key deserializer per distinct concrete note class, plus one for Note
        // itself, so JSON maps with note keys can be read whatever the declared key type.
        for (Note note : Notes.INSTANCES.values()) {
            if (!classes.contains(note.getClass())) {
                classes.add(note.getClass());
                module.addKeyDeserializer(note.getClass(), new ResultMapDeserializer());
            }
        }
        module.addKeyDeserializer(Note.class, new ResultMapDeserializer());
        mapper.registerModule(module);
        T results;
        try {
            results = mapper.readValue(new File(path + "/" + filename + ".json"), clazz);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                results = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e1) {
                e1.printStackTrace();
                results = null;
            }
        }
        return results;
    }

    public static void sysoutSample(double[] clipped) {
        for (int i = 0; i < clipped.length; i++) {
            // The decimal point is replaced by a comma in each printed line.
            System.out.println(new Double(clipped[i]).toString().replaceAll("\\.", ","));
        }
    }

    public static void writeJSON(Object toPrint, String filename) {
        writeJSON(toPrint, filename, true);
    }

    /**
     * Same as the four-argument overload except for the argument order; path comes before
     * countFiles here.
     */
    public static void writeJSON(Object toPrint, String filename, String path, boolean countFiles) {
        writeJSON(toPrint, filename, countFiles, path);
    }

    public static void writeJSON(Object toPrint, String filename, boolean countFiles) {
        // A null path makes the target directory logs.
        writeJSON(toPrint, filename, countFiles, null);
    }

    public static void writeJSON(Object toPrint, String filename, boolean countFiles, String path) {
        ObjectMapper mapper = new ObjectMapper();
        PrintWriter writer;
        try {
            // With countFiles the name is numbered from 0 upward, so earlier files are kept.
            // Without it, prefix.json is written over.
            String file = getFileName(filename, path != null ? path : "logs", countFiles ? 0 : null);
            // The name always contains a slash, so getParentFile has a value and mkdirs creates a
            // missing target directory.
            new File(file).getParentFile().mkdirs();
            String json = mapper.writeValueAsString(toPrint);
            writer = new PrintWriter(file, "UTF-8");
            writer.println(json);
            System.out.println("saving file to " + file);
            writer.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public static void writeoutSample(double[] clipped) {
        writeoutSample(clipped, null, clipped.length);
    }

    public static void writeoutSample(double[] clipped, String postfix, int maxIndex) {
        try {
            postfix = postfix == null ? "AUDIO_DATA_OUTPUT_FILE" : postfix;
            // The counter is increased while the file name is built, so a number is used up even
            // if opening fails. The logs directory is not created here, so it must already exist.
            PrintWriter writer = new PrintWriter("logs/" + postfix + "_" + output_file++ + ".txt", "UTF-8");
            int runner = 0;
            for (double d : clipped) {
                writer.println(new Double(d).toString().replaceAll("\\.", ","));
                // Stops after maxIndex lines. Zero or a negative value never equals the counter,
                // so the whole array is written.
                if (++runner == maxIndex && maxIndex > -1) {
                    break;
                }
            }
            writer.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public static void writeoutSample(float[] clipped) {
        writeoutSample(clipped, null, clipped.length);
    }

    public static void writeoutSample(float[] clipped, String postfix, int maxIndex) {
        try {
            postfix = postfix == null ? "AUDIO_DATA_OUTPUT_FILE" : postfix;
            PrintWriter writer = new PrintWriter("logs/" + postfix + "_" + output_file++ + ".txt", "UTF-8");
            int runner = 0;
            // Each float is widened to double before printing, so 0.1f prints as
            // 0,10000000149011612.
            for (double d : clipped) {
                writer.println(new Double(d).toString().replaceAll("\\.", ","));
                if (++runner == maxIndex) {
                    break;
                }
            }
            writer.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public static void writeoutSample(int[] clipped) {
        writeoutSample(clipped, null, clipped.length);
    }

    public static void writeoutSample(int[] clipped, String postfix, int maxIndex) {
        try {
            postfix = postfix == null ? "AUDIO_DATA_OUTPUT_FILE" : postfix;
            PrintWriter writer = new PrintWriter("logs/" + postfix + "_" + output_file++ + ".txt", "UTF-8");
            int runner = 0;
            for (int d : clipped) {
                // Ints are printed unchanged, with no comma replacement.
                writer.println(d);
                if (++runner == maxIndex) {
                    break;
                }
            }
            writer.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

}
