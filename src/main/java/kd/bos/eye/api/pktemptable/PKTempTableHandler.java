package kd.bos.eye.api.pktemptable;

import kd.bos.eye.api.temptable.TempTableHandler;

/**
 * db pk临时表数据：与临时表监控相同的统计
 */
public class PKTempTableHandler extends TempTableHandler {
}
