// Stand-in for the RFID reader SDK: the reader's buffer of inventoried tags, in the order seen.
package com.norrelix.nurapi;

import java.util.ArrayList;
import java.util.List;

public class NurTagStorage {
    private final List<NurTag> tags = new ArrayList<>();

    public synchronized int size() {
        return tags.size();
    }

    public synchronized NurTag get(int index) {
        return tags.get(index);
    }

    public synchronized void clear() {
        tags.clear();
    }

    synchronized void add(NurTag tag) {
        tags.add(tag);
    }

    synchronized NurTag findByEpc(String epcHex) {
        for (NurTag tag : tags) {
            if (tag.getEpcString().equals(epcHex)) {
                return tag;
            }
        }
        return null;
    }
}
