package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Base of the engine bridge modules. The modules the social module creates, the result delegate
 * and the handlers of pending calls are shared statically; each module answers the activity's
 * lifecycle through the on*Internal hooks.
 */
public abstract class C2SModule {

    /**
     * Shared by every module. With the registered deserializer, fromJson into C2SModuleArgument
     * gives nested C2SModuleArgument, Object[] and Double values rather than Gson's default map
     * handling.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();

    /**
     * Receives the results of calls made without a handler. It is read when a result arrives, not
     * when the call is made.
     */
    public static C2SModuleResultDelegate delegate = null;
    public static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();

    /**
     * Held weakly, so this static field does not keep a finished activity alive. May be null, or
     * may have been cleared.
     */
    public static WeakReference<Activity> weakActivity = null;
    public static C2SModuleSocial social = null;
    public static C2SModuleSns sns = null;
    public static C2SModuleInappV4 inappV4 = null;
    public static C2SModulePush push = null;
    public static C2SModulePromotion promotion = null;
    public static C2SModuleHivePromotion hivePromotion = null;
    public static C2SModuleTracker tracking = null;
    public static C2SModuleEngagement engagement = null;

    public abstract void onStartInternal();
    public abstract void onRestartInternal();
    public abstract void onResumeInternal();
    public abstract void onPauseInternal();
    public abstract void onStopInternal();
    public abstract void onDestroyInternal();
    public abstract void onNewIntentInternal(Intent intent);
    public abstract void onWindowFocusChangedInternal(boolean hasFocus);
    public abstract void onActivityResultInternal(int requestCode, int resultCode, Intent data);
    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Reads a JSON object as a C2SModuleArgument: nested objects as C2SModuleArgument, arrays as
     * Object[], numbers as Double.
     */
    public static class C2SModuleArgumentDeserializer implements JsonDeserializer<C2SModuleArgument> {
        @Override
        public C2SModuleArgument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Only an object is accepted at the top. An array or primitive throws, which
            // C2SModuleSns.call reports as InvalidJsonFormat.
            if (!json.isJsonObject()) {
                throw new JsonParseException("not a JSON object: " + json);
            }
            C2SModuleArgument argument = new C2SModuleArgument();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                argument.put(entry.getKey(), toValue(entry.getValue(), typeOfT, context));
            }
            return argument;
        }

        private Object toValue(JsonElement element, Type typeOfT, JsonDeserializationContext context) {
            if (element.isJsonObject()) {
                // Nested objects recurse, so nesting depth is bounded only by the stack.
                return deserialize(element, typeOfT, context);
            }
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                Object[] list = new Object[array.size()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = toValue(array.get(i), typeOfT, context);
                }
                return list;
            }
            if (element.isJsonNull()) {
                return null;
            }
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            // Every number becomes a Double: 7 reads as 7.0, and integers beyond 2^53 lose
            // precision.
            return primitive.isNumber() ? (Object) primitive.getAsDouble() : primitive.getAsString();
        }
    }

    /**
     * Handlers of calls whose result comes later, kept under the api of the call. Pop hands a result
     * to the oldest handler kept for that api; a result with no handler waiting is dropped.
     */
    public static class C2SModuleCompletionHandlerList {
        /**
         * One FIFO queue per api. The enum keys keep lookups cheap, and no null key is possible.
         */
        private final Map<C2SModuleApi, LinkedList<C2SModuleCompletionHandler>> handlers = new EnumMap<>(C2SModuleApi.class);

        public synchronized void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
            LinkedList<C2SModuleCompletionHandler> list = handlers.get(api);
            if (list == null) {
                list = new LinkedList<>();
                handlers.put(api, list);
            }
            list.add(handler);
        }

        public void Pop(C2SModuleApi api, C2SModuleArgument argument, C2SModuleError error) {
            C2SModuleCompletionHandler handler;
            // The lock covers only taking the handler. It runs outside the lock, so a handler may
            // Push again and a slow handler holds up no other call. An empty or absent queue
            // yields null, and Run then does nothing.
            synchronized (this) {
                LinkedList<C2SModuleCompletionHandler> list = handlers.get(api);
                handler = list == null ? null : list.poll();
            }
            Run(handler, argument, error);
        }

        /** Gives the result to the handler, on the calling thread; a null handler takes nothing. */
        public static void Run(C2SModuleCompletionHandler handler, C2SModuleArgument argument, C2SModuleError error) {
            if (handler != null) {
                handler.onComplete(argument, error);
            }
        }
    }
}
