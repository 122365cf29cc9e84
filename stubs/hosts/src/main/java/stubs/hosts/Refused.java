// Stand-in helper: a call that a stand-in host refuses, with the code its answer carries.
package stubs.hosts;

public class Refused extends RuntimeException {
    private final int code;

    public Refused(int code, String message) {
        super(message);
        this.code = code;
    }

    public int code() {
        return code;
    }
}
