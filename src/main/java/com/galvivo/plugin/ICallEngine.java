package com.galvivo.plugin;

/**
 * Handed in by the game engine: takes the JSON answer of a plugin call that answers later, for
 * the engine object named className.
 */
public interface ICallEngine {
    /**
     * className picks the engine object; response is the JSON text of the answer.
     */
    void callEngine(String className, String response);
}
