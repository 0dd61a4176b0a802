/*
 * Speech output contract whose close throws no checked exception.
 */
package ai.docu.doitflow;

interface ChatVoicePlayback extends AutoCloseable {
    boolean speak(String text);

    void stop();

    @Override
    void close();
}
