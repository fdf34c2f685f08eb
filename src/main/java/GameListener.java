/**
 * Callbacks for single messages, message pairs, key IDs with a hint, and commands.
 */
public interface GameListener {
    void onEvent(Message message);

    void onEventPair(Message message, Message source);

    void onKey(int id, int hint);

    void onCommand(Message message);
}
