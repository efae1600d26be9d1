/*
 * Defines the SDK's error codes as enum constants, each pairing a numeric code with a default
 * English message. fromCode maps a number back to a constant. getLocalizedErrorMsg resolves a
 * string resource named from the code, using the current activity held by ContextUtils.
 * toJsonString serializes the code, the message and optional details. Each constant is one shared
 * instance whose extra, product id and cargo fields are mutable, and whose message createNewError
 * can rewrite, so values set by one caller stay visible to every later user of that constant.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public enum ObterexError implements Proguard {

	ErrorNone(0, "No error"),
	
	LoginCannel(-1,"login cannel"),
	ProConfigEmptyError(-2,"[Obterex error]: proConfig is empty,please check config"),
	ConfigFileNotExistError(-4,"[Obterex error]: config file is not exist,please check config"),
	ProConfigWrongEnviroment(-3,"[Obterex error]: proConfig has wrong enviroment ,please change proConfig to right enviroment"),
	
	
	// Core [100 - 199]
	SdkNotInstall(100, "SDK install failed"), 
	FailedToConnectToConfigServer(101, "Failed to connect to config server"), 
	InvalidConfigRequestData(102, "Config server request data failed"),
	FailedToParseConfig(103, "Parse config failed"),
	InvalidConfigData(104, "Invalid game config"),
	ReflectionError(105, "Reflection error"),
	NoLocalConfigFound(106, "No local configuration found"),
	
	// authentication [1100]
	WrongSignature(1101, "Signature incorrect"),
	FailedCreateID(1102, "Failed to create ObteRex ID, please try again later"),
	WrongGameID(1103, "Incorrect game ID"), 
	WrongEmail(1104, "Invalid email"), 
	WrongPassword(1105, "Incorrect password"), 
	WrongGUID(1106, "Invalid GUID"), 
	EmailExisted(1107, "Email has already been used"), 
	FailedCreateAccount(1108, "Failed to create account"), 
	AccountBound(1109, "This account has already been bound"),
	EmailNotFound(1110,"Unable to find email"),
	LoginFailed(1111, "Login failed"),
	PasswordLength(1112,"Password length error"),
	FailedResetPassword(1113,"Reset password failed"),
	WrongResetPasswordToken(1114,"Reset password failed due to invalid token"),
	EmptyResetPasswordToken(1115,"Reset password failed due to empty token"),
	PasswordNotChanged(1116,"New password is similar to old one"),
	FailedChangePassword(1117,"Change password failed"),
	FailedAccountNotFound(1118, "Account not found"),
	FailedResetPasswordEmail(1119,"Couldn't send password reset email to your email address"),
	FailedWrongGameSetting(1120,"Invalid game settings"),
	FailedResetPasswordTemp(1121, "You have reset your password too many times, please try again later"),
	EmptyFPID(1122,"Empty FPID"),
	WrongPlatformId(1123, "Incorrect platform ID"),
	FailedToBindWithSocialID(1124, "Bind with Social ID failed"),
	ReachLoginLimit(1125, "Login limit exceeded"), 
	EmailTooLong(1126, "Email too long"), 
	/**
	 * Shares code 1124 with FailedToBindWithSocialID, which is declared earlier, so fromCode(1124)
	 * never returns this constant.
	 */
	FailedToUnBindWithSocialID(1124, "unBind with Social ID failed"),
	// session [11xx]
	EmptySession(1127,"Session is empty"),
	SessionNotFound(1128, "Session not found"),
	SessionExpired(1129,"Session expired"),
	SessionAppMismatch(1130,"Session and current game ID mismatch"),
	// platform
	BadPlatformToken(1131, "Platform token error"),
	BadPlatformType(1132, "Platform type error"),
	InvalidPlatformToken(1133, "Platform token invalid"),
	PlatformIdFpidMismatch(1134, "Platform ID and Obterex ID do not match"),
	PlatformInfoNotFound(1135, "Platform information is not found"),
	BadMobileCountryCode(1136, "Mobile country code is invalid"),
	BadMobileNumber(1137, "Mobile number is invalid"),
	MobileExist(1138, "This mobile number has been taken"),
	MobileNotFound(1139, "This mobile number does not exist"),
	FailedGenerateConfirmCode(1140, "Failed to generate confirmation code"),
	BadConfirmCode(1141, "Confirmation code is invalid"),
	MobileNotConfirmed(1142, "This mobile number has not been confirmed"),
	FailedResetPasswordMobile(1143, "Failed to reset password for this mobile number"),
	GetSocialBindINfoError(1144, "Request social bind informations error."),

	// Others [1200-1299]
	UnknownAccountType(1200, "Account type unknown"),
	UserNotLoggedIn(1201, "User not logged in"),
	UserAlreadyLoggedIn(1202, "User already logged in"),
	LoginInProgress(1203, "Another login currently in progress"),
	WrongLoginParams(1204, "Login parameters invalid"),
	FailedLoginAccount(1205, "Login failed"),
	AccountBoundToOther(1206, "Bind account failed"),
	FailedToConnectToAccountServer(1207, "Connect to account server failed"),
	FailedToParseAccountResponse(1208, "Failed to parse account response data"),

	// wechat [2000 - 2099] 
	WechatClientIssue(2000,"WeChat: Client error"),
	WechatUserCancel(2001,"WeChat: User cancelled action"),
	WechatLoginFailed(2002,"WeChat: User login failed"),
	WechatDiffId(2003,"WeChat: Inconsistent WeChat accounts"),
	WechatNotInWhiteList(2004,"WeChat: Not in White List"),
	WechatAccountBoundToOther(2005,"WeChat: Obterex ID is already bound to another account"),
	WechatGetUserDataFailed(2006,"WeChat: Failed to get user data"),
	WechatException(2007,"WeChat: Undefined exception"),
	WechatGetFriendsDataFailed(2008,"WeChat: Get friends data failed"),
	WechatPayFailed(2009, "WeChat: pay error"),
	WechatCancel(20010, "WeChat: wechat pay cancel"),
	

	// facebook [2100 - 2199]
	FacebookNotLoggedIn(2100,"Facebook: User not logged in"),
	FacebookLoginFailed(2101,"Facebook: User login failed"),
	FacebookGetUserDataFailed(2102,"Facebook: Failed to get user data"),
	FacebookSendRequestError(2103,"Facebook: Failed to send game invite"),
	FacebookUserCanceledAction(2104,"Facebook: User cancelled action"),
	FacebookException(2105,"Facebook: User cancelled action"),
	FacebookAccountBoundToOther(2106,"Facebook: ObteRex ID is already bound to another account"),
	FacebookGetFriendsDataFailed(2107,"Facebook: Get friends data failed"),
	FacebookNeedUserFriendsPermission(2108, "Facebook: Friends permission required"),
	FacebookAppUnInstallError(2109,"Facebook: facebook app uninstall"),

	// vk [2200 - 2299]
	VkNotLoggedIn(2200,"VK: User not logged in"),
	VkLoginFailed(2201,"VK: User login failed"),
	VkCaptchaError(2202,"VK: Captcha error"),
	VkAccessDenied(2203,"VK: Access denied"),
	VkAcceptUserTokenFailed(2204,"VK: Accept user token failed"),
	VkReceiveNewTokenFailed(2205,"VK: Get user token failed"),
	VkRenewTokenFailed(2206,"VK: Token renew failed"),
	VkException(2207,"VK: Undefined exception"),
	VkUserCanceledAction(2208,"VK: User cancelled action"),
	VkGetUserDataFailed(2209,"VK: Failed to get user data"),
	VkAccountBoundToOther(2210,"VK: ObteRex ID is already bound to another account"),
	VkGetFriendsDataFailed(2211,"VK: Get friends data failed"),

	// googleplus [2300 - 2399]
	GooglePlusCurrentPersonIsNull(2300,"Google Plus: Get current user data failed"),
	GooglePlusGetAccessTokenFailed(2301,"Google Plus: Get user token failed"),
	GooglePlusConnectionFailed(2302,"Google Plus: Connection failed"),
	GooglePlusAccountBoundToOther(2303,"Google Plus: ObteRex ID is already bound to another account"),

	//google signin  [2400 - 2499]
	GoogleCurrentPersonIsNull(2400,"Google SignIn: Get current user data failed"),
	GoogleGetAccessTokenFailed(2401,"Google SignIn: Get user token failed"),
	GoogleConnectionFailed(2402,"Google SignIn: Connection failed"),
	GoogleAccountBoundToOther(2403,"Google SignIn: ObteRex ID is already bound to another account"),


	// Payment [3000]
	FailedToConnectPaymentServer(3000, "Connection to payment server failed"), 
	InvalidPaymentRequestData(3001, "Payment request data invalid"), 
	FailedToParsePaymentResponse(3002, "Failed to parse payment response data"), 
	UnsuccessfulPaymentResponsedata(3003, "Payment server response invalid"),
	UnsuccessfulPaymentUnLogin(3004, "Payment fail ,login first"),
	
	NonSuccessGetLocalPackagesResponse(3900, "Non-successful get_local_pacakges response"), 
	ErrorParsingGetLocalPackagesResponse(3901, "Error parsing get_local_pacakges response"), 
	ErrorSendingGetLocalPackagesRequest(3902, "Error sending get_local_pacakges request"),
	
	// google iab:[3100 - 3199]
	InitGoogleIabFailed(3100,"Google Iab: Initialization error"),
	GoogleIabFailedToBuy(3101,"Google Iab: Purchase failed"),
	GoogleAccountNotConfigured(3102,"Google Iab: Google account not configured"),
	GoogleIabFailedToConsume(3103,"Google Iab: Unable to complete purchase"),
	GoogleIabUserCanceled(3104,"Google Iab: User canceld the purchase"),
	GoogleIabItemUnavailable(3105,"Google Iab: The item is not available"),
	GoogleIabAlreadyOwned(3106,"Google Iab: The item is already owned, you could try restart the game to get the item"),
	UnsuccessfulPaymentCurrencyUnAvailable(3107, "Google Iab:This currency does not support purchases"),
	GoogleIabConnectionFailed(3108, "Google Iab service: Connection failed"),

	// bi [4000]
	BiNoSuchEvent(4000, "BI: No such BI event"),
	BiEventPropertiesNotValid(4001, "BI: BI event properties are not valid"),
	
	//naver [5000-5100]
	NaverLoginFail(5000,"naver sdk login fail"),
	NaverAccountBoundToOther(5001 ,"Naver: ObteRex ID is already bound to another account"),
	NaverLoginCannel(5002 ,"Naver: Login cannel by user"),
	
	// Unspecific error
	ErrorUnspecific(9999, "Unspecific error");

	/**
	 * Returns the numeric code that fromCode compares against, not the enum ordinal.
	 */
	public int getIntValue() {
		return this.errorCode;
	}

	/**
	 * Set only by the constructor. getLocalizedErrorMsg derives the resource name from it.
	 */
	private int errorCode;
	/**
	 * Starts as the declared default text, but createNewError can overwrite it on ErrorUnspecific.
	 */
	private String errorMsg;
	/**
	 * Optional detail that stays null until setExtra runs. getErrorMsg appends it and toJsonString
	 * emits it.
	 */
	private String extra;
	/**
	 * Null until the matching setter runs. toJsonString writes mProductId as productid and
	 * mThroughCargo as through, each only when non-empty.
	 */
	private String mProductId;
	private String mThroughCargo;

	/**
	 * Runs once per constant when the enum class initializes; the other fields start null.
	 */
	ObterexError(int code, String msg) {
		this.errorCode = code;
		this.errorMsg = msg;
	}

	/**
	 * Scans values() in declaration order and stops at the first match. For example,
	 * fromCode(1101) returns WrongSignature, while fromCode(42) finds nothing and returns
	 * ErrorUnspecific.
	 */
	public static ObterexError fromCode(int code) {
		ObterexError error = ErrorUnspecific;
		for (ObterexError e : ObterexError.values()) {
			if (e.getIntValue() == code) {
				error = e;
				break;
			}
		}
		return error;
	}
	
	/**
	 * Creates no new constant. It stores modulename as the message of the shared ErrorUnspecific
	 * instance and returns it, so every later use of ErrorUnspecific, including fromCode
	 * fallbacks, reports that text.
	 */
	public static ObterexError createNewError(String modulename)
	{
		ObterexError error = ErrorUnspecific;
		error.errorMsg = modulename;
		return error;
	}
	
	/**
	 * Overwrites any earlier value on this constant. A null or empty value leaves getErrorMsg at
	 * the bare message.
	 */
	public void setExtra(String extra)
	{
		this.extra = extra;
	}
	
	public String getErrorMsg() {
		// Appends a comma and extra only when extra is non-empty. For example, LoginFailed with
		// extra "timeout" yields "Login failed,timeout".
		return errorMsg+(!TextUtils.isEmpty(extra)?","+extra:"");
	}
	
	public String getProductId(){
		return mProductId;
	}
	public String getThroughCargo(){
		return mThroughCargo;
	}
	public String getLocalizedErrorMsg() {
		// Needs a current activity from ContextUtils. If it is null, the resulting exception is
		// caught below and the default message is returned.
		Activity activity = ContextUtils.getCurrentActivity();
		// resource names pad codes below 1000 with a leading zero
		String code = errorCode/1000 == 0? "0"+errorCode: ""+errorCode;
		try {
			// Builds names such as fp__error_0101 for code 101, or fp__error_2100 for
			// FacebookNotLoggedIn, matching the fp__error_ entries in the string resource class.
			return activity.getString(ResourceUtils.getStringId(activity, "fp__error_"+code));
		} catch (Exception e) {
			e.printStackTrace();
			return errorMsg;
		}
	}
	
	public void setProductId(String id){
		this.mProductId = id;
	}
	public void setThroughCargo(String cargo){
		this.mThroughCargo = cargo;
	}
	
	public String toJsonString(){
		// errorCode and errorMsg are always present. extra is added whenever it is non-null, even
		// if empty, while productid and through are added only when non-empty. For example,
		// GoogleIabUserCanceled with product id "gem_1" gives {"errorCode":3104,"errorMsg":"Google
		// Iab: User canceld the purchase","productid":"gem_1"}.
		JSONObject obj = new JSONObject();
		try {
			obj.put("errorCode", errorCode);
			obj.put("errorMsg", errorMsg);
			getLocalizedErrorMsg();
			if(extra != null) {
				obj.put("extra", extra);
			}
			if(!TextUtils.isEmpty(mProductId)){
				obj.put("productid", mProductId);
			}
			if(!TextUtils.isEmpty(mThroughCargo)){
				obj.put("through", mThroughCargo);
			}
			return obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

}
