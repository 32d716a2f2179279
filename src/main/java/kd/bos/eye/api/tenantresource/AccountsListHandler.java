/*
 * Answers a request with every account of the current environment, reduced to its name and id. The
 * list is wrapped in an ApiResponse with code 0 and message "success" and written as JSON. No
 * request input is read, so the reply depends only on what TenantWeightManage returns.
 */
package kd.bos.eye.api.tenantresource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.eye.api.tenantresource.entity.AccountInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.resource.balancer.quota.TenantWeightManage;
import kd.bos.util.JSONUtils;

public class AccountsListHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();
        response.setMsg("success");
        response.setCode(0);
        List<Account> allAccounts = TenantWeightManage.getAllAccountsOfCurrentEnv();
        // Presized to the account count, and the order of accounts is kept.
        List<AccountInfo> accounts = new ArrayList<>(allAccounts.size());
        allAccounts.forEach(a-> {
            accounts.add(new AccountInfo(a.getAccountName(),a.getAccountId()));
        });
        response.setData(accounts);
        writeJson(JSONUtils.toString(response), exchange);
    }

}
