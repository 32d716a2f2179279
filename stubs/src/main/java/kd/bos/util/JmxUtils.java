// Stand-in for the platform's kd.bos.util.JmxUtils: reads an MBean attribute of this JVM.
package kd.bos.util;

import java.lang.management.ManagementFactory;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class JmxUtils {

    public static Object getAtt(String objectName, String attribute)
            throws AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException {
        try {
            return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(objectName), attribute);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(objectName, e);
        }
    }
}
