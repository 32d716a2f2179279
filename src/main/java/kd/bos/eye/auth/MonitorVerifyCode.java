package kd.bos.eye.auth;

/**
 * 旧版 VerifyCodeHandler 使用的验证码，同 api.login.MonitorVerifyCode
 */
public class MonitorVerifyCode extends kd.bos.eye.api.login.MonitorVerifyCode {
}
