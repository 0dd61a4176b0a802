/*
 * Stand-in for Vosk's Model (the Android build of Vosk and its models can't be had here). It accepts
 * a model folder that holds am/final.mdl and conf/model.conf; recognition itself is done by Debian's
 * pocketsphinx with its en-us model (see Recognizer).
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    final File folder;

    public Model(String path) throws IOException {
        folder = new File(path);
        if (!new File(folder, "am/final.mdl").isFile() || !new File(folder, "conf/model.conf").isFile()) {
            throw new IOException("Failed to create a model from " + path);
        }
    }
}
