/*
 * Stand-in for the srtplight logging interface (outside library, not served).
 */
package com.phono.srtplight;

public interface LogFace {

    void e(String message);

    void w(String message);

    void i(String message);

    void d(String message);

    void v(String message);
}
