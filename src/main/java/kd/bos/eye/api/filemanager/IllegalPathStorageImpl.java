/*
 * Implements IllegalPathStorage by recording each illegal access for a path, tenant and account.
 * It reuses the stored record when one exists, or builds a new one with a generated id and a
 * single-space message. It then stamps the current time and saves through IllegalPathDbHelper.
 */
package kd.bos.eye.api.filemanager;

import java.time.LocalDateTime;

import kd.bos.fileservice.permission.IllegalPathStorage;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class IllegalPathStorageImpl implements IllegalPathStorage {
    private static final Log logger = LogFactory.getLog(IllegalPathStorageImpl.class);

    @Override
    public void write(String path, String tenantId, String accountId) {
        try{
            IllegalPathRecordInfo illegalPathRecordInfo = IllegalPathDbHelper.getRecordInfo(path, tenantId,accountId);
            if (illegalPathRecordInfo == null) {
                illegalPathRecordInfo = new IllegalPathRecordInfo();
                illegalPathRecordInfo.setId(ID.genLongId());
                illegalPathRecordInfo.setPath(path);
                illegalPathRecordInfo.setTenantId(tenantId);
                illegalPathRecordInfo.setAccountId(accountId);
                illegalPathRecordInfo.setMsg(" ");
            }
            // The access time is refreshed on both new and existing records, so repeated hits
            // update one row instead of adding new ones.
            illegalPathRecordInfo.setLastAccessTime(LocalDateTime.now());
            IllegalPathDbHelper.saveRecord(illegalPathRecordInfo);
        } catch(Exception e){
            // Any failure is logged and swallowed, so write never throws to its caller.
            logger.error("Write IllegalPathRecord error!",e);
        }
    }

}
