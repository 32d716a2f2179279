package kd.bos.eye.api.flamegraphs;

import java.io.InputStream;
import java.util.TimerTask;

import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.eye.api.flamegraphs.vo.FlameGraphVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * Polls the flame graph cache for one task's status every five seconds and records the outcome on
 * its FlameGraphVO. Each way out of the loop (error, success, interrupt, exception or timeout)
 * sets a status and message and persists once through FlameGraphHandler.updateFlameGraphVO. Only
 * RUNNING polls count toward the limit from getTaskMaxWaitTimes.
 */
class FlameGraphResultTask extends TimerTask {

    private static final Log LOGGER = LogFactory.getLog(FlameGraphResultTask.class);

    private FlameGraphVO flameGraphVO;

    public FlameGraphResultTask(FlameGraphVO flameGraphVO) {
        this.flameGraphVO = flameGraphVO;
    }

    @Override
    public void run() {
        int maxWaitTimes = FlameGraphHandler.getTaskMaxWaitTimes();
        int failTime = 0;
        // failTime grows only on RUNNING. A READY status sleeps and polls again without using up
        // an attempt.
        while (failTime < maxWaitTimes) {
            FlameGraphsMsg flameGraphsMsg = null;
            try {
                flameGraphsMsg = FlameGraphs.getMsg(flameGraphVO.getFlameGraphId());
            } catch (Exception ex){
                // A failure to read the status is stored with the timeout message text
                // FlameGraphHandler_6.
                LOGGER.error("FlameGraphs.getMsg error:{}", ex.getMessage());
                flameGraphVO.setTaskStatus(Status.ERROR.toString());
                flameGraphVO.setErrorMsg(LangRes.get("FlameGraphHandler_6","生成火焰图超时"));
                FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
                return ;
            }
            try {
                // A missing status message is treated as an error with an empty message.
                if (flameGraphsMsg == null || flameGraphsMsg.getStatus() == Status.ERROR) {
                    flameGraphVO.setTaskStatus(Status.ERROR.toString());
                    String msg = flameGraphsMsg == null ? "" : flameGraphsMsg.getMsg();
                    flameGraphVO.setErrorMsg(msg);
                    //更新入库
                    FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
                    return;
                }
                if (flameGraphsMsg.getStatus() == Status.OK) {
                    // try-with-resources closes the stream after the whole file has been read into
                    // a string. available() is only an estimate and is used just for logging.
                    try (InputStream inputStream = FlameGraphs.getInputStream(flameGraphVO.getFlameGraphId())) {
                        //拿到文件写进去
                        LOGGER.info("inputStreamSize={}", inputStream.available());
                        String fileString = IOUtils.toString(inputStream);
                        LOGGER.info("fileStringSize={}", fileString.length());
                        flameGraphVO.setFileSource(fileString);
                        flameGraphVO.setTaskStatus(Status.OK.toString());
                        //保存
                        FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
                    }
                    return;
                }
                if (flameGraphsMsg.getStatus() == Status.RUNNING) {
                    failTime += 1;
                }
                try {
                    // The fixed five-second interval means a limit of 12 allows about 60 seconds
                    // of RUNNING polls.
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    flameGraphVO.setErrorMsg(LangRes.get("FlameGraphHandler_7","FlameGraphResultTask线程被中断"));
                    flameGraphVO.setTaskStatus(Status.ERROR.toString());
                    FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
                    return ;
                }
            }catch(Exception ex){
                // Catches anything else, including failures while reading the file or saving the
                // result in the OK branch.
                LOGGER.error("flameGraphResultTask run error:{}", ex.getMessage());
                flameGraphVO.setTaskStatus(Status.ERROR.toString());
                flameGraphVO.setErrorMsg(ex.getMessage());
                FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
                return;
            }
        }
        // 超过了 TIMES，任务失败
        flameGraphVO.setTaskStatus(Status.ERROR.toString());
        // The reported limit is the sample time plus getTaskMaxWaitSeconds; for example, 30 plus
        // 60 gives 90 seconds. A non-numeric sample time throws NumberFormatException here.
        int seconds = Integer.parseInt(flameGraphVO.getSampleTimeSeconds()) + FlameGraphHandler.getTaskMaxWaitSeconds();
        String msg = LangRes.get("FlameGraphHandler_8","火焰图任务{0}秒内未完成，认定失败",seconds);
        flameGraphVO.setErrorMsg(msg);
        FlameGraphHandler.updateFlameGraphVO(flameGraphVO);
    }

}
