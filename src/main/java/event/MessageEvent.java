package event;

/**
 * Coded bus message with an optional payload. Codes: 102 clear cache, 103 night schedule /
 * settings reset, 104 secret settings changed, 105 open file (payload URI), 108 close all tabs,
 * 111 refresh location, 200 password set, 201 password changed, 300-302 units changed,
 * 400 weather updated, 1202 (payload 8) flip-to-top off.
 */
public class MessageEvent {

    private int code;
    private Object payload;

    public MessageEvent() {
    }

    public MessageEvent(int code) {
        this.code = code;
    }

    public void set(Object payload, int code) {
        this.payload = payload;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }
}
