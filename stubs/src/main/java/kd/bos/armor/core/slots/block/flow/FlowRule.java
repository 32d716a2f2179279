// Stand-in for the platform's kd.bos.armor.core.slots.block.flow.FlowRule: a flow-control rule of a resource
// (grade 1 = QPS, 0 = concurrent threads; count = the limit).
package kd.bos.armor.core.slots.block.flow;

public class FlowRule {

    private String id;
    private String resource;
    private int grade = 1;
    private double count;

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
}
