// Stand-in for Options of the Pix image-picker library, written for this app: the request code and how many
// images Pix.start lets the user pick.
package com.fxn.pix;

public class Options {
    int requestCode;
    int count = 1;

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    // Camera, grid, orientation and mode configure the library's own picker screen; the system picker this
    // stand-in opens has none of them and picks pictures only.
    public Options setFrontfacing(boolean frontfacing) {
        return this;
    }

    public Options setSpanCount(int spanCount) {
        return this;
    }

    public Options setMode(Mode mode) {
        return this;
    }

    public Options setScreenOrientation(int screenOrientation) {
        return this;
    }

    public enum Mode {
        Picture
    }
}
