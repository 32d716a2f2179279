// Stand-in for the platform's kd.bos.armor.core.slots.block.degrade.DegradeRule: a circuit-breaking rule of a resource
// (grade 0 = slow-call ratio, 1 = error ratio, 2 = error count; count = threshold; timeWindow = seconds open).
package kd.bos.armor.core.slots.block.degrade;

/**
 * A plain holder with no checks on any setter; an unset minRequestAmount, slowRatioThreshold and
 * statIntervalMs read as 5, 1.0 and 1000.
 */
public class DegradeRule {

    private String id;
    private String resource;
    private int grade;
    private double count;
    private int timeWindow;
    private int minRequestAmount = 5;
    private double slowRatioThreshold = 1.0d;
    private int statIntervalMs = 1000;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public int getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(int timeWindow) {
        this.timeWindow = timeWindow;
    }

    public int getMinRequestAmount() {
        return minRequestAmount;
    }

    public void setMinRequestAmount(int minRequestAmount) {
        this.minRequestAmount = minRequestAmount;
    }

    public double getSlowRatioThreshold() {
        return slowRatioThreshold;
    }

    public void setSlowRatioThreshold(double slowRatioThreshold) {
        this.slowRatioThreshold = slowRatioThreshold;
    }

    public int getStatIntervalMs() {
        return statIntervalMs;
    }

    public void setStatIntervalMs(int statIntervalMs) {
        this.statIntervalMs = statIntervalMs;
    }
}
