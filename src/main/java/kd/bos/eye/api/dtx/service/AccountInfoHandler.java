/*
 * Answers a POST that names a tenant with the list of that tenant's accounts, each reduced to id,
 * name and number. The body is read into AccountInfoParam and the accounts come from AccountUtils.
 * The result is wrapped in a code, data, msg map and written back as JSON.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.entity.reporter.AccountInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class AccountInfoHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Capacity 4 at the default load factor gives a threshold of 3, which holds the three keys
        // below without a resize.
        Map<String, Object> response = new HashMap<>(4);
        // This call sits outside the try, so any exception it throws skips the code -1 reply and
        // propagates out of handle0.
        AccountInfoParam params = ExchangeVueUtils.parseJsonFromPost(exchange, AccountInfoParam.class);

        try {
            List<AccountInfo> accountInfos = new ArrayList<>();
            // A missing body or an empty tenant id is not an error: the reply is code 0 with an
            // empty list.
            if (params != null && StringUtils.isNotEmpty(params.tenantId)) {
                List<Account> accounts = AccountUtils.getAllAccounts(params.tenantId);
                accounts.forEach(account -> {
                    accountInfos.add(new AccountInfo(account.getAccountId(), account.getAccountName(), account.getAccountNumber()));
                });
            }
            response.put("code", 0);
            response.put("data", accountInfos);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    public static class AccountInfoParam {
        private String tenantId;

        public AccountInfoParam() {

        }

        public AccountInfoParam(String tenantId) {
            this.tenantId = tenantId;
        }


        public String getTenantId() {
            return tenantId;
        }
    }
}
