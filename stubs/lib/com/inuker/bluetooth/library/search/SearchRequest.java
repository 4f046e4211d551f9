/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry serves: the passes of
 * one search, run one after another (classic discovery, LE scan), each for its duration in ms.
 */
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchRequest {
    public static final int TYPE_CLASSIC = 1;
    public static final int TYPE_LE = 2;

    /** pairs of {type, duration} */
    private final List<int[]> tasks;

    private SearchRequest(List<int[]> tasks) {
        this.tasks = Collections.unmodifiableList(tasks);
    }

    public List<int[]> getTasks() {
        return tasks;
    }

    public static class Builder {
        private final List<int[]> tasks = new ArrayList<>();

        public Builder searchBluetoothClassicDevice(int duration) {
            tasks.add(new int[]{TYPE_CLASSIC, duration});
            return this;
        }

        public Builder searchBluetoothLeDevice(int duration) {
            tasks.add(new int[]{TYPE_LE, duration});
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(new ArrayList<>(tasks));
        }
    }
}
