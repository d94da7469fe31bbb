// Stand-in for TimelineRow of the org.qap ctimelineview library, which no package registry here
// serves. Written from StudentTrackerActivity's calls: new TimelineRow(int id) and the setters for
// title, title colour, description, the line below the dot (colour, size) and the dot (colour,
// size). TimelineViewAdapter reads the values back through the getters.
package org.qap.ctimelineview;

import android.graphics.Color;

public class TimelineRow {

    private final int id;
    private String title;
    private int titleColor = Color.BLACK;
    private String description;
    private int bellowLineColor = Color.BLACK;
    private int bellowLineSize = 2;
    private int backgroundColor = Color.GRAY;
    private int backgroundSize = 16;

    public TimelineRow(int id) {
        this.id = id;
    }

    public int getId() { return id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int getTitleColor() { return titleColor; }

    public void setTitleColor(int titleColor) { this.titleColor = titleColor; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public int getBellowLineColor() { return bellowLineColor; }

    public void setBellowLineColor(int bellowLineColor) { this.bellowLineColor = bellowLineColor; }

    public int getBellowLineSize() { return bellowLineSize; }

    public void setBellowLineSize(int bellowLineSize) { this.bellowLineSize = bellowLineSize; }

    public int getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }

    public int getBackgroundSize() { return backgroundSize; }

    public void setBackgroundSize(int backgroundSize) { this.backgroundSize = backgroundSize; }
}
