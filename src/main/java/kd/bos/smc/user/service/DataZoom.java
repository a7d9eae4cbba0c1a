package kd.bos.smc.user.service;

/**
 * The chart's "dataZoom" option: a slider under the x axis showing the whole range at first.
 */
public class DataZoom {

    private String type = "slider";
    /**
     * Start and end are percentages of the data range, so 0 to 100 shows all of it. There are no
     * setters, so every instance is the same.
     */
    private int start = 0;
    private int end = 100;

    public String getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
