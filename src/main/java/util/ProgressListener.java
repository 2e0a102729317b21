/*
 * Callback that receives progress as a whole-number percentage.
 */
package util;

public interface ProgressListener {

    void onProgress(int percent);
}
