/*
 * Prepares event payloads and hands event work to a background thread. The constructor starts a
 * dedicated HandlerThread, and the two public ﻐ overloads post tasks built from their arguments to
 * it. ﻛ takes the parent's payload and adds two time readings, the source name, the ad format, a
 * sequence number, an optional flag, a user ID and, optionally, device data. Field keys come from
 * two table-driven string decoders that serialize on static locks held by i and o. The instance
 * counters ﻐ and ﾒ are read and advanced only through the static access methods.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ae extends jr {

    /**
     * Many methods advance these two static counters modulo 128 and test the result's parity to
     * choose a branch.
     */
    static int ﭴ;
    static int ﮉ;

    static {
        // The counters start at ﮉ = 1 and ﭴ = 0.
        ﮉ = 1;
        ﭴ = 0;
    }

    private static boolean useEncodedText;
    private static char[] charTable;
    private static char[] offsetCharTable;
    private static boolean useKeyBytes;
    private static int charOffset;

    static {
        // These flags choose the branch in decodeFromOffsetTable. Because useKeyBytes is true, the
        // key-bytes branch runs before the other two are tested.
        ae.useEncodedText = true;
        ae.useKeyBytes = true;
        ae.charOffset = 0x11C;
        ae.offsetCharTable = new char[]{};
        ae.charTable = new char[]{};
    }

    /**
     * Bound to the looper of the thread started in the constructor, so posted event tasks run one
     * at a time, in the order they were posted.
     */
    private Handler handler;
    /**
     * Starts at 0 and is advanced only through access$19600. sequenceNumber reads it.
     */
    int ﻐ;
    private int adFormat;
    /**
     * Starts at 1. access$20400 post-increments it and access$21000 only reads it.
     */
    int ﾒ;
    private String sourceName;

    /**
     * Returns the value ﻐ had before the call, and increments ﻐ only when the updated counter is
     * even. For example, with ﮉ = 1, next is 10, so ﻐ goes up by one.
     */
    static int access$19600(ae instance) {
        int counter = ﮉ;
        int next = counter + 9;
        ﭴ = next % 128;
        int previous;
        if (next % 2 != 0) {
            previous = instance.ﻐ;
            instance.ﻐ = previous;
        } else {
            previous = instance.ﻐ;
            instance.ﻐ = previous + 1;
        }
        counter += 9;
        ﭴ = counter % 128;
        return previous;
    }

    static int access$20400(ae instance) {
        int counter = ﭴ;
        int next = counter + 11;
        ﮉ = next % 128;
        // Post-increment: the caller gets the old ﾒ and the field moves on by one.
        int previous = instance.ﾒ++;
        int after = counter + 19;
        ﮉ = after % 128;
        if (after % 2 == 0) {
            throw null;
        }
        return previous;
    }

    static int access$21000(ae instance) {
        int counter = ﭴ;
        int next = counter + 29;
        ﮉ = next % 128;
        // Reads ﾒ without changing it. Only the static counter ﮉ is updated.
        int count = instance.ﾒ;
        int after = counter + 59;
        ﮉ = after % 128;
        return count;
    }

    ae(Context context, as settings, int adFormat, String sourceName, long disconnectTimeout) {
        super(context, settings, disconnectTimeout);
        this.adFormat = adFormat;
        // The counters are reset per instance here, before any task can be posted to the handler.
        this.ﻐ = 0;
        this.ﾒ = 1;
        this.sourceName = sourceName;
        HandlerThread handlerThread = new HandlerThread(ae.decodeFromTable(new int[]{
        }, "", false).intern());
        handlerThread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // usable as soon as the constructor returns.
        this.handler = new Handler(handlerThread.getLooper());
    }

    // Current sequence number, never 0
    private int sequenceNumber() {
        int next = ﮉ + 107;
        int counter = next % 128;
        ﭴ = counter;
        if (next % 2 != 0) {
            ((ae) null).superHashCode();
            throw null;
        }
        int sequence = this.ﻐ;
        // A fresh instance reports 1 here. After one advance of ﻐ the value is still 1, and after
        // two it is 2.
        if (sequence == 0) {
            return 1;
        }
        counter += 15;
        ﮉ = counter % 128;
        return sequence;
    }

    public final synchronized void ﻐ(String eventType, JSONObject eventData, JSONObject extendedData, boolean immediate, b listener) {
        // Returns at once; the event work and the listener call run later on the handler thread.
        this.handler.post(new ae$5(this, eventType, eventData, extendedData, immediate, listener));
        int next = ﮉ + 119;
        ﭴ = next % 128;
    }

    public final void ﻐ(JSONArray eventsArray, boolean onDisconnect, b listener) {
        // Like the other overload, but this one is not synchronized and passes the disconnect flag
        // and event array to the task.
        this.handler.post(new ae$4(this, onDisconnect, eventsArray, listener));
        int next = ﭴ + 77;
        ﮉ = next % 128;
        if (next % 2 == 0) {
            ((ae) null).superHashCode();
            throw null;
        }
    }

    /**
     * Builds on the parent's payload for the same arguments, then adds timing, source, format,
     * sequence, user and device fields.
     */
    @Override
    public final JSONObject ﻛ(JSONObject eventData, final boolean onDisconnect, boolean withDeviceInfo, boolean immediate) throws JSONException {
        long elapsedTime;
        long currentTime;
        // Both readings are taken under this instance's lock, so other synchronized methods of
        // this instance cannot run between them.
        synchronized (this) {
            elapsedTime = ju.ﾒ();
            currentTime = ju.ｋ();
        }
        JSONObject payload = super.ﻛ(eventData, onDisconnect, withDeviceInfo, immediate);
        try {
            // optLong yields 0 when the key is absent, which skips the shift. The key is removed
            // so the value is not sent under its old name.
            long timestamp = payload.optLong(ik.ﱡ);
            payload.remove(ik.ﱡ);
            if (timestamp != 0L) {
                // If event time is specified, then shift both times to the event time
                long adjustedTime = currentTime - (elapsedTime - timestamp);
                // Before the shift, the original readings are stored. Example: elapsedTime 5000,
                // currentTime 1,000,000 and timestamp 4000 give adjustedTime 999,000, which is
                // then written with 4000.
                payload.put(ae.decodeFromTable(new int[]{
                }, "", false).intern(), elapsedTime);
                payload.put(ae.decodeFromOffsetTable(null, TextUtils.indexOf("", "") + 127, null, "").intern(), currentTime);
                elapsedTime = timestamp;
                currentTime = adjustedTime;
            }
            payload.put(ae.decodeFromTable(new int[]{
            }, "", false).intern(), elapsedTime);
            payload.put(ae.decodeFromOffsetTable(null, KeyEvent.keyCodeFromString("") + 127, null, "").intern(), currentTime);
            payload.put(ae.decodeFromTable(new int[]{
            }, "", false).intern(), this.sourceName);
            payload.put(ae.decodeFromOffsetTable(null, TextUtils.indexOf("", "", 0) + 127, null, "").intern(), this.adFormat);
            payload.put(ae.decodeFromOffsetTable(null, View.MeasureSpec.getMode(0) + 127, null, "").intern(), sequenceNumber());
            // A true flag is added only when this check passes; otherwise the key is absent.
            if (ao.ﾒ().ヮ()) {
                payload.put(ae.decodeFromTable(new int[]{
                }, "", false).intern(), true);
            }
            aq userInfo = ao.ﾒ().ﮉ();
            // The user ID is added only when the object exists and its string is non-empty.
            if (userInfo != null) {
                String userId = userInfo.ﻛ();
                if (!TextUtils.isEmpty(userId)) {
                    payload.put(ae.decodeFromTable(new int[]{
                    }, "", false).intern(), userId);
                }
            }
            if (withDeviceInfo) {
                addDeviceInfo(payload);
            }
            return payload;
        }
        catch (JSONException e) {
            l.ｋ(ae.decodeFromTable(new int[]{
            }, "", false).intern(), ae.decodeFromTable(new int[]{
            }, "", true).intern(), e);
            return payload;
        }
    }

    // Adds the device information object to the event
    private synchronized void addDeviceInfo(JSONObject eventData) {
        int next = ﭴ + 99;
        ﮉ = next % 128;
        JSONObject deviceInfo;
        String deviceInfoKey;
        JSONException e;
        // Both branches build the same object from the four values of ji.ﾇ().ﻛ(). They differ only
        // in the reverse flag passed to the key decoder.
        if (next % 2 == 0) {
            ij deviceData = ji.ﾇ().ﻛ();
            deviceInfo = jz.ﾇ(deviceData.ﾒ(), deviceData.ﻐ(), deviceData.ｋ(), deviceData.ﾇ());
            try {
                if (false) {
                    throw (JSONException) null;
                }
                deviceInfoKey = ae.decodeFromTable(new int[]{
                }, "", true);
            }
            catch (JSONException caught) {
                e = caught;
                l.ｋ(ae.decodeFromTable(new int[]{
                }, "", false).intern(), ae.decodeFromOffsetTable(null, KeyEvent.keyCodeFromString("") + 127, null, "").intern(), e);
                return;
            }
        } else {
            ij deviceData = ji.ﾇ().ﻛ();
            deviceInfo = jz.ﾇ(deviceData.ﾒ(), deviceData.ﻐ(), deviceData.ｋ(), deviceData.ﾇ());
            try {
                if (false) {
                    throw (JSONException) null;
                }
                deviceInfoKey = ae.decodeFromTable(new int[]{
                }, "", false);
            }
            catch (JSONException caught) {
                e = caught;
                l.ｋ(ae.decodeFromTable(new int[]{
                }, "", false).intern(), ae.decodeFromOffsetTable(null, KeyEvent.keyCodeFromString("") + 127, null, "").intern(), e);
                return;
            }
        }
        try {
            // The device object goes under a single key. If the put fails, the error is logged
            // after the try block, and a failure never propagates to ﻛ.
            eventData.put(deviceInfoKey.intern(), deviceInfo);
            return;
        }
        catch (JSONException caught) {
            e = caught;
        }
        l.ｋ(ae.decodeFromTable(new int[]{
        }, "", false).intern(), ae.decodeFromOffsetTable(null, KeyEvent.keyCodeFromString("") + 127, null, "").intern(), e);
    }

    /**
     * Callback type that the event methods hand to their posted tasks.
     */
    public interface b {
        void onEventGenerated(JSONObject event);
    }

    // Decodes an encoded string constant from the character table
    private static String decodeFromTable(int[] encoded, String keyText, boolean reverse) {
        try {
            // A null keyText skips the key-mixing step.
            byte[] bytes = keyText != null ? keyText.getBytes("") : null;
            String result;
            // The loop index i.ﻐ is a shared static, so every decode holds the same lock for the
            // whole computation.
            synchronized (i.ﾇ) {
                int start = encoded[0];
                int length = encoded[1];
                int shift = encoded[2];
                int rotation = encoded[3];
                char[] table = ae.charTable;
                char[] chars = new char[length];
                System.arraycopy(table, start, chars, 0, length);
                if (bytes != null) {
                    char[] buffer = new char[length];
                    i.ﻐ = 0;
                    char lastChar = '\0';
                    while (i.ﻐ < length) {
                        if (bytes[i.ﻐ] == 1) {
                            // Each output character is twice the stored one, plus the key bit,
                            // minus the previous output. For example, stored 50, bit 1 and
                            // previous 40 give 61.
                            buffer[i.ﻐ] = (char) ((chars[i.ﻐ] << 1) + 1 - lastChar);
                        } else {
                            buffer[i.ﻐ] = (char) ((chars[i.ﻐ] << 1) - lastChar);
                        }
                        lastChar = buffer[i.ﻐ];
                        i.ﻐ++;
                    }
                    chars = buffer;
                }
                // Rotates left by rotation places; with length 5 and rotation 2, "abcde" becomes
                // "cdeab".
                if (rotation > 0) {
                    char[] buffer = new char[length];
                    System.arraycopy(chars, 0, buffer, 0, length);
                    int remaining = length - rotation;
                    System.arraycopy(buffer, 0, chars, remaining, rotation);
                    System.arraycopy(buffer, rotation, chars, 0, remaining);
                }
                if (reverse) {
                    char[] buffer = new char[length];
                    i.ﻐ = 0;
                    while (i.ﻐ < length) {
                        buffer[i.ﻐ] = chars[length - i.ﻐ - 1];
                        i.ﻐ++;
                    }
                    chars = buffer;
                }
                if (shift > 0) {
                    i.ﻐ = 0;
                    while (i.ﻐ < length) {
                        // Subtracts encoded[2], the same value as shift, from every character.
                        chars[i.ﻐ] = (char) (chars[i.ﻐ] - encoded[2]);
                        i.ﻐ++;
                    }
                }
                result = new String(chars);
            }
            return result;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes an encoded string constant from the offset character table
    private static String decodeFromOffsetTable(String encodedText, int padding, int[] codes, String keyText) {
        try {
            byte[] bytes = keyText != null ? keyText.getBytes("") : null;
            char[] chars = encodedText != null ? encodedText.toCharArray() : null;
            String result;
            // o.ﾇ and o.ﾒ are shared static loop state, so decoding holds o.ﻐ throughout.
            synchronized (o.ﻐ) {
                char[] list = ae.offsetCharTable;
                int offset = ae.charOffset;
                if (ae.useKeyBytes) {
                    char[] outChars = new char[o.ﾇ = bytes.length];
                    o.ﾒ = 0;
                    while (o.ﾒ < o.ﾇ) {
                        // For key bytes the padding is added to the signed byte value, while the
                        // other two branches subtract it.
                        outChars[o.ﾒ] = (char) (list[bytes[o.ﾇ - 1 - o.ﾒ] + padding] - offset);
                        o.ﾒ++;
                    }
                    return new String(outChars);
                }

                if (ae.useEncodedText) {
                    char[] outChars = new char[o.ﾇ = chars.length];
                    o.ﾒ = 0;
                    while (o.ﾒ < o.ﾇ) {
                        outChars[o.ﾒ] = (char) (list[chars[o.ﾇ - 1 - o.ﾒ] - padding] - offset);
                        o.ﾒ++;
                    }
                    return new String(outChars);
                }

                char[] outChars = new char[o.ﾇ = codes.length];
                o.ﾒ = 0;
                while (o.ﾒ < o.ﾇ) {
                    outChars[o.ﾒ] = (char) (list[codes[o.ﾇ - 1 - o.ﾒ] - padding] - offset);
                    o.ﾒ++;
                }
                result = new String(outChars);
            }
            return result;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the parent class's hashCode result.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
