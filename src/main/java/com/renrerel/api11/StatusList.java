package com.renrerel.api11;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import twitter4j.Status;

/**
 * The list is per instance. The favorite overrides, selected ids and id-to-status index are static
 * and shared by all instances.
 */
public class StatusList {
    private static HashMap<Long, Boolean> favoritedMap = new HashMap<Long, Boolean>();
    private static List<Long> selectedList = new ArrayList<Long>();
    private static HashMap<Long, Status> statusMap = new HashMap<Long, Status>();

    /**
     * The synchronized wrapper makes single calls atomic only; the static collections are plain
     * HashMap and ArrayList.
     */
    protected List<Status> statusList = Collections.synchronizedList(new LinkedList<Status>());

    /**
     * add method
     * This method adds a Status object.
     *
     * @param status - Twitter status
     */
    public void add(Status status) {
        this.statusList.add(status);
        statusMap.put(status.getId(), status);
    }

    /**
     * Add a Status object.
     *
     * @param index  - place you wanna insert a Status object
     * @param status - Twitter status
     */
    public void add(int index, Status status) {
        this.statusList.add(index, status);
        statusMap.put(status.getId(), status);
    }

    /**
     * add method
     * This method add multiple Status objects.
     *
     * @param list of Status
     */
    public void add(List<Status> list) {
        for (int i = 0; i < list.size(); i++) {
            this.statusList.add(list.get(i));
            statusMap.put(list.get(i).getId(), list.get(i));
        }
    }

    /**
     * Clear the list.
     */
    public void clear() {
        // Only this list is emptied; statusMap keeps its entries, so getById still finds them.
        this.statusList.clear();
    }

    /**
     * get method
     * Get a Status object which located "position" place in the list.
     *
     * @param position - place
     * @return status - Status object
     */
    public Status get(int position) {
        return this.statusList.get(position);
    }

    /**
     * exist method
     * Check whether a Status object is in the list.
     *
     * @param status - Status object
     * @return boolean - if status is already added, this method return true. else it return false.
     */
    public boolean exist(Status status) {
        return this.statusList.contains(status);
    }

    /**
     * This method get Status by tweet ID
     *
     * @param id - tweet ID
     * @return Status object
     */
    public static Status getById(long id) {
        return statusMap.get(id);
    }

    /**
     * Get size of status list.
     *
     * @return size of list
     */
    public int size() {
        return this.statusList.size();
    }

    public static boolean isFavorited(long id) {
        // A putFavorite value wins. Otherwise the indexed status's own flag is used, and an
        // unknown id gives false.
        return favoritedMap.containsKey(id)
                ? favoritedMap.get(id)
                : getById(id) == null
                ? false
                : getById(id).isFavorited();
    }

    public static boolean isSelected(long id) {
        for (int i = 0; i < selectedList.size(); i++) {
            // The Long element is unboxed against the long id, so values are compared, not
            // references.
            if (selectedList.get(i) == id) {
                return true;
            }
        }
        return false;
    }

    public static void clearSelected() {
        selectedList.clear();
    }

    public static boolean isSelectedEmpty() {
        return selectedList.isEmpty();
    }

    public static List<Status> getSelectedStatuses() {
        List<Status> list = new LinkedList<Status>();
        for (int i = 0; i < selectedList.size(); i++) {
            // Ids with no indexed status give null entries.
            list.add(statusMap.get(selectedList.get(i)));
        }
        return list;
    }

    public static void putFavorite(long id, boolean fav) {
        favoritedMap.put(id, fav);
    }

    /**
     * A present id is removed only when fav is false and kept when it is true; an absent id is
     * added whatever fav is.
     */
    public static void putSelection(long id, boolean fav) {
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i) == id) {
                // i is an int, so this removes by index, not by value.
                if (!fav) selectedList.remove(i);
                return;
            }
        }
        selectedList.add(id);
    }

    /**
     * Only statuses in the shared index can be deleted; unknown ids return false.
     */
    public boolean delete(long id) {
        Status status = getById(id);
        if (status == null) return false;
        statusMap.remove(id);
        statusList.remove(status);
        return true;
    }
}
