// Stand-in for the platform's kd.bos.dc.utils.AccountUtils: the tenants and accounts of this environment, read from settings:
// dc.accounts = "tenantId:accountId[:accountName[:accountNumber]];..." and dc.tenants = "tenantId:tenantName;..." (names optional).
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String item : split(System.getProperty("dc.accounts", ""))) {
            String[] p = item.split(":");
            Account account = new Account();
            account.setTenantId(p[0].trim());
            account.setAccountId(p.length > 1 ? p[1].trim() : p[0].trim());
            account.setAccountName(p.length > 2 ? p[2].trim() : account.getAccountId());
            account.setAccountNumber(p.length > 3 ? p[3].trim() : account.getAccountId());
            accounts.add(account);
        }
        return accounts;
    }

    public static List<Account> getAllAccounts(String tenantId) {
        return getAllAccountsOfCurrentEnv().stream().filter(a -> a.getTenantId().equals(tenantId)).collect(Collectors.toList());
    }

    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        Map<String, String> names = new LinkedHashMap<>();
        for (String item : split(System.getProperty("dc.tenants", ""))) {
            String[] p = item.split(":", 2);
            names.put(p[0].trim(), p.length > 1 ? p[1].trim() : p[0].trim());
        }
        for (Account account : getAllAccountsOfCurrentEnv()) {
            names.putIfAbsent(account.getTenantId(), account.getTenantId());
        }
        List<TenantInfo> tenants = new ArrayList<>(names.size());
        names.forEach((id, name) -> {
            TenantInfo tenant = new TenantInfo();
            tenant.setId(id);
            tenant.setName(name);
            tenants.add(tenant);
        });
        return tenants;
    }

    public static TenantInfo getTenantByid(String tenantId) {
        for (TenantInfo tenant : getAllTenantsByCurrentEnv()) {
            if (tenant.getId().equals(tenantId)) {
                return tenant;
            }
        }
        return null;
    }

    private static List<String> split(String value) {
        List<String> items = new ArrayList<>();
        for (String s : value.split("[;,]")) {
            if (!s.trim().isEmpty()) {
                items.add(s.trim());
            }
        }
        return items;
    }
}
