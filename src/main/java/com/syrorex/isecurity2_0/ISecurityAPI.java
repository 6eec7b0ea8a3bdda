/*
 * Defines integer operation codes as compile-time constants grouped by numeric band. Codes under
 * 1000 cover session control such as hello, handshake and version, and the thousands bands cover
 * PKCS7, XML, certificates, the certificate database, keys and PIN encryption. The 8000s and 9000s
 * hold FEDI codes, and the 20000s hold ISEC 2.0 codes, most of them being older codes plus 20000.
 * The pairs OP_FEDI_SEC_BGN/END and OP_TRANS_BGN/END mark numeric bounds and reuse values of
 * existing codes. FILE_VERSION is the only String constant.
 */
package com.syrorex.isecurity2_0;

//API Operation Code
public class ISecurityAPI {
	/**
	 * Each constant is public static final with a literal value, so the compiler inlines it into
	 * calling classes, and those classes must be recompiled if a value changes.
	 */
	public static final int OP_EXCEPTION                =	100;             
	public static final int OP_CLIENT_STOP              =	110;             
	public static final int OP_STOP_SERVER              =	119;             
	public static final int OP_LOGLEVEL                 =	131;
	public static final int OP_VERIFY_SOCKET            =    168;
	public static final int OP_CHALLENGE_RESPONSE     =	  180;                                   
	public static final int OP_HELLO                  =	  182;              
	public static final int OP_GET_VERSION            =	  190;              
	/**
	 * The extended challenge-response pair uses the consecutive codes 281 and 282, named for a
	 * start step and a check step.
	 */
	public static final int OP_CHALLENGE_RESPONSE_EX_START = 281;
	public static final int OP_CHALLENGE_RESPONSE_EX_CHK   = 282;
	public static final int OP_HANDSHAKE              =  513;              

	/**
	 * OP_PKCS7_VERIFY 1002 is also the value of OP_TRANS_BGN.
	 */
	public static final int OP_PKCS7_VERIFY           = 1002;              
	public static final int OP_PKCS7_GET_OCSP_RQST    = 1003;
	public static final int OP_PKCS7_DECODE_ENVELOPED = 1005;
	public static final int OP_XML_VERIFY             = 2002;              
	public static final int OP_XML_PARSE              = 2003;
	/**
	 * The 3000s band holds single-certificate codes; 3006 and 3008 have ISEC 2.0 counterparts
	 * 20000 higher, at 23006 and 23008.
	 */
	public static final int OP_CERT_ANLZ_CERT         = 3001;                                
	public static final int OP_CERT_DEBASE64          = 3002;                                
	public static final int OP_CERT_ENBASE64          = 3003;                                
	public static final int OP_CERT_GET_CSR           = 3004;                                
	public static final int OP_CERT_GET_CRL           = 3005;                                
	public static final int OP_CERT_VERIFY_CERT       = 3006;                                
	public static final int OP_CERT_VERIFY_FROM_CRL   = 3007;                                
	public static final int OP_CERT_VERIFY_FROM_OCSP  = 3008;                                
	public static final int OP_CERT_VERIFY_FROM_RADB  = 3009;                                
	public static final int OP_CERT_VERIFY_SELF       = 3010;           
	public static final int OP_CERT_ONLINE_REQ_CERT = 3011;
	public static final int OP_CERT_ONLINE_REVK_CERT = 3012;
	public static final int OP_CERT_GET_CERT_PUBLICKEY = 3013;
	public static final int OP_CERT_ANLZ_CERT_PKCS7 = 3014;                      
	public static final int OP_CERTDB_SERL            =  4001;                     
	public static final int OP_CERTDB_SBJ_AND_USAGE   =  4002;                    
	public static final int OP_CERTDB_ALL_SELF_CERT   =  4003;
	public static final int OP_CERTDB_ALL_PRTN_CERT   =  4004;                     
	public static final int OP_CERTDB_SBJ_PRTN_CERT   =  4005;                     
	public static final int OP_CERTDB_ALL_CA_CERT     =  4006;                     
	public static final int OP_CERTDB_CERT_CHAIN      =  4007;                     
	public static final int OP_CERTDB_EXPIRED_CERT    =  4008;                     
	public static final int OP_CERTDB_LOAD_SELF_CERT  =  4009;                     
	public static final int OP_CERTDB_LOAD_PRTN_CERT  =  4010;                     
	public static final int OP_CERTDB_LOAD_CA_CERT    =  4011;                     
	public static final int OP_CERTDB_UPDATE_STTS     =  4012;                     
	public static final int OP_CERTDB_UPDATE_CRL      =  4013;                     
	public static final int OP_CERTDB_CRLURL =  4014;                     
	public static final int OP_CERTDB_OCSPURL =  4015;                     
	/**
	 * The URL codes pair by name: 4014 and 4016 for the CRL URL, 4015 and 4017 for the OCSP URL.
	 */
	public static final int OP_CERTDB_SET_CRLURL   =  4016;                      
	public static final int OP_CERTDB_SET_OCSPURL  =  4017;                      
	public static final int OP_CERTDB_SET_DFLT_OCSP =  4018;                     
	public static final int OP_CERTDB_RMV_CERT_SERL =  4019;                     
	public static final int OP_CERTDB_RMV_CERT_EXPR =  4020;                     
	public static final int OP_CERTDB_SBJCN_PRTN =  4021;                        
	/**
	 * Adding 20000 to 4022 gives OP_CERTDB_IMPORT_PKCS12_ISEC2 24022.
	 */
	public static final int OP_CERTDB_IMPORT_PKCS12 =  4022;                    
	public static final int OP_CERTDB_INSERT_ISEC_OPRT =  4023;
	public static final int OP_CERTDB_OCSP_SIGNER_CERT =  4024;
	public static final int OP_CERTDB_OCSP_RESPONDER_CERT =  4025;
	public static final int OP_CERTDB_OCSP_RESPONDERCA_CERT =  4026;
	/**
	 * Codes 4027 to 4029 pair by name with the OCSP certificate codes 4024 to 4026; each is 3
	 * above its counterpart.
	 */
	public static final int OP_CERTDB_SET_OCSP_SIGNER_CERT_ISSR_SERL =  4027;
	public static final int OP_CERTDB_SET_OCSP_RESPONDER_CERT_ISSR_SERL =  4028;
	public static final int OP_CERTDB_SET_OCSP_RESPONDERCA_CERT_ISSR_SERL =  4029;
	public static final int OP_CERTDB_CA_RENEW_STRING =  4030;
	public static final int OP_CERTDB_SET_CA_RENEW_STRING =  4031;
	
	public static final int OP_CERTDB_CRL_CERT = 4032;
	public static final int OP_CERTDB_LOAD_SELF_CERT_P7B = 4033;	
	/**
	 * No constant uses 4034; OP_CERTDB_EXPORT_PKCS12_ISEC2 is 24034, which is 4034 plus 20000.
	 */
	public static final int OP_CERTDB_IMPORT_ENC_CERT_P7B = 4035;
	public static final int OP_CERTDB_KEYLABEL_SERL = 4036;
	public static final int OP_CERTDB_SERL_ONLY = 4037;
	public static final int OP_CERTDB_LOAD_SIGNATURE_FILE = 4038;
	
	public static final int OP_CERTDB_OCSP_REQUEST_CERTS = 4039;
	
	/**
	 * The 5000s band covers key sessions, key generation, encryption, MAC and RSA operations.
	 */
	public static final int OP_KEY_OPEN_SESSION       =  5001;                    
	public static final int OP_KEY_CLOSE_SESSION      =  5002;                    
	public static final int OP_KEY_GEN_RSA_KEYPAIR    =  5003;                    
	public static final int OP_KEY_GET_RSA_PUBLICKEY  =  5004;                    
	public static final int OP_KEY_GEN_DES_KEY        =  5005;                    
	public static final int OP_KEY_GEN_RANDOM         =  5006;                    
	public static final int OP_KEY_LOAD_DESKEY        =  5007;                    
	public static final int OP_KEY_GET_KEYLIST        =  5008;                    
	public static final int OP_KEY_DELETE_KEY         =  5009;                    
	public static final int OP_KEY_WRAP_KEY           =  5010;                    
	public static final int OP_KEY_UNWRAP_KEY         =  5011;                    
	public static final int OP_KEY_LOAD_DESKEY_OVERWRITE =  5012;                 
	public static final int OP_KEY_CHANGE_KEY_LABEL   =  5013;                   
	public static final int OP_KEY_GEN_AES_KEY        =  5014;
	/**
	 * The key codes jump from 5014 to 5021; no constant here uses 5015 through 5020.
	 */
	public static final int OP_KEY_HASH               =  5021;                    
	public static final int OP_KEY_ENCRYPT            =  5022;                    
	public static final int OP_KEY_DECRYPT            =  5023;                    
	public static final int OP_KEY_DATA_MAC           =  5024;                    
	public static final int OP_KEY_GET_ENCRYPTEDKEY   =  5025;                    
	public static final int OP_KEY_LOAD_ENCRYPTEDKEY  =  5026;                    
	public static final int OP_KEY_GEN_ENCRYPTEDKEY_WITH_RANDOM =  5027;          
	public static final int OP_KEY_LOAD_ENCRYPTEDKEY_WITH_RANDOM =  5028;        
	public static final int OP_KEY_GEN_PASSWORD       =  5029;             
	public static final int OP_KEY_IMPORT_PKCS12      =  5030;             
	public static final int OP_KEY_VERIFY             =  5031;            
	public static final int OP_KEY_GET_CSR            =  5032;                   
	public static final int OP_KEY_VERIFY_CERT        =  5033;                   
	public static final int OP_KEY_GEN_AB_CODE        =  5034;           
	public static final int OP_KEY_KEYDIVERSE         =  5035;  
	public static final int OP_KEY_ENCRYPT_BYRSA         =  5036;  
	public static final int OP_KEY_DECRYPT_BYRSA         =  5037;  
	public static final int OP_KEY_ENCRYPT_BYEXPLICTKEY         =  5038;  
	public static final int OP_KEY_DECRYPT_BYEXPLICTKEY         =  5039;  
	public static final int OP_KEY_MAC_BYEXPLICTKEY         =  5040;
	public static final int OP_KEY_KEYDIVERSE_ODD         =  5041; 
	/**
	 * No constant uses 5042; the numbering resumes at 5043.
	 */
	public static final int OP_KEY_IMPORT_ENCCERT_PRIVATEKEY = 5043;
	public static final int OP_KEY_ENCRYPT_BYEXPLICTKEY_PKCS5 = 5044;
	public static final int OP_KEY_DECRYPT_BYEXPLICTKEY_PKCS5 = 5045;
	public static final int OP_KEY_ENCRYPT_BYRSA_PRIVATE = 5046;
	public static final int OP_KEY_DECRYPT_BYRSA_PUBLIC = 5047;
	public static final int OP_KEY_CHECK_CHANGE_KEY = 5048;
	public static final int OP_KEY_ENCRYPT_BYRSA_PRIVATE_WITH_CERT = 5049;
	
	/**
	 * Adding 20000 to 6001 gives OP_PSWD_ENCRYPT_PIN_ISEC2 26001, which lies above OP_TRANS_END.
	 */
	public static final int OP_PSWD_ENCRYPT_PIN       =  6001;          
	public static final int OP_PSWD_ENCRYPT_PIN_SUIP  =  6002;  

	// FEDI
	public static final int OP_FEDI_CERT_PARSE_CERT          = 8001;
	/**
	 * FEDI certificate codes run from 8001 to 8008, and the FEDI certificate-database codes run
	 * from 8051 to 8061.
	 */
	public static final int OP_FEDI_CERT_GET_CRL             = 8002;
	public static final int OP_FEDI_CERT_VERIFY_CERT         = 8003;
	public static final int OP_FEDI_CERT_VERIFY_CA_CERT      = 8004;
	public static final int OP_FEDI_CERT_VERIFY_FROM_CERT_CHAIN = 8005;
	public static final int OP_FEDI_CERT_VERIFY_FROM_RADB    = 8006;
	public static final int OP_FEDI_CERT_VERIFY_FROM_CRL     = 8007;
	public static final int OP_FEDI_CERT_GET_CERT_PUBLICKEY  = 8008;
	
	public static final int OP_FEDI_CERTDB_ISSUER_SERIAL      = 8051;
	public static final int OP_FEDI_CERTDB_SERIAL             = 8052;
	public static final int OP_FEDI_CERTDB_ALL_SELF_CERT      = 8053;
	public static final int OP_FEDI_CERTDB_ALL_PRTN_CERT      = 8054;
	public static final int OP_FEDI_CERTDB_ALL_CA_CERT        = 8055;
	public static final int OP_FEDI_CERTDB_GET_CRLURL         = 8056;
	public static final int OP_FEDI_CERTDB_UPDATE_CRL         = 8057;
	public static final int OP_FEDI_CERTDB_INSERT_ISEC_OPRT   = 8058;
	public static final int OP_FEDI_CERTDB_LOAD_CA            = 8059;
	public static final int OP_FEDI_CERTDB_LOAD_SELF          = 8060;
	public static final int OP_FEDI_CERTDB_LOAD_PARTNER       = 8061;	

	/**
	 * FEDI security codes use 9001 to 9007 and 9021 to 9022; no constant uses 9008 to 9020.
	 */
	public static final int OP_FEDI_SEC_GET_CSR 		       = 9001;
	public static final int OP_FEDI_SEC_VERIFY_CERT_MATCH_KEY  = 9002;
	public static final int OP_FEDI_SEC_SIGN 			       = 9003;
	public static final int OP_FEDI_SEC_VERIFY 		           = 9004;
	public static final int OP_FEDI_SEC_SIGN_FEDIMSG_BY_X509   = 9005;
	public static final int OP_FEDI_SEC_SIGN_FEDIMSG_BY_FEDI   = 9006;
	public static final int OP_FEDI_SEC_PARSE_FEDIMSG 	       = 9007;
	public static final int OP_FEDI_SEC_DIRECT_VERIFY_X509     = 9021;
	public static final int OP_FEDI_SEC_DIRECT_VERIFY_FEDI     = 9022;
	
	/**
	 * This equals OP_FEDI_SEC_GET_CSR 9001, so one switch cannot list both as case labels, because
	 * duplicate case values do not compile.
	 */
	public static final int OP_FEDI_SEC_BGN                    = 9001;
	/**
	 * This equals OP_FEDI_SEC_DIRECT_VERIFY_FEDI 9022, so an inclusive BGN-to-END range test also
	 * admits the unused values 9008 to 9020.
	 */
	public static final int OP_FEDI_SEC_END                    = 9022;
	
	
	// ISEC 2.0
	public static final int OP_PKCS7_SIGN_ISEC2  = 21001;
	/**
	 * After the leading 2, the thousands digit of an ISEC 2.0 code follows the older bands: 1
	 * PKCS7, 2 XML, 3 certificate, 4 certificate database and 6 PIN. The digit 5 is used for the
	 * OTP codes and 7 for the PKCS1 codes.
	 */
	public static final int OP_XML_SIGN_ISEC2    = 22001;
	public static final int OP_XCOM_XML_SIGN_ISEC2  = 22002;
	public static final int OP_XCOM_XML_1024_SIGN_ISEC2 = 22003;
	/**
	 * The PKCS1 codes 27001 to 27003 lie above OP_TRANS_END 24034.
	 */
	public static final int OP_PKCS1_SIGN_ISEC2  = 27001;
	public static final int OP_PKCS1_VERIFY_ISEC2  = 27002;
	public static final int OP_PKCS1_SIGN_BY_LABEL_ISEC2  = 27003;
	public static final int OP_PSWD_ENCRYPT_PIN_ISEC2    = 26001;
	/**
	 * This is declared out of numeric order; 23006 is OP_CERT_VERIFY_CERT 3006 plus 20000.
	 */
	public static final int OP_CERT_VERIFY_CERT_ISEC2 = 23006;
	public static final int OP_CERT_VERIFY_FROM_OCSP_ISEC2 = 23008;
	/**
	 * Neither 23015 nor 23020 has a 3000s counterpart in this class.
	 */
	public static final int OP_CERT_VERIFY_CERT_TXLOG = 23015;
	public static final int OP_CERT_VERIFY_P7B = 23020;
	public static final int OP_CERTDB_IMPORT_PKCS12_ISEC2  = 24022;
	
	public static final int OP_CERTDB_EXPORT_PKCS12_ISEC2 = 24034;
	
	/**
	 * The bounds span 1002 to 24034. That takes in every code from the 1000s through the 9000s,
	 * the soft-key codes 5503 to 5511 and the ISEC 2.0 codes up to 24034. It leaves out the codes
	 * below 1000, 25001 to 25003, 26001, 27001 to 27003 and OP_ISEC3_PKCS7_VERIFY 31002.
	 */
	public static final int OP_TRANS_BGN 		   = 1002;
	/**
	 * This reuses the value of OP_CERTDB_EXPORT_PKCS12_ISEC2, so the two cannot both be case
	 * labels in one switch.
	 */
	public static final int OP_TRANS_END           = 24034;
	
	/**
	 * The OTP codes 25001 to 25003 are numbered above OP_TRANS_END.
	 */
	public static final int OP_GET_OTP_DATE = 25001;  //產生OTP的日期
	public static final int OP_GET_OTP_COUNT = 25002; //產生OTP的亂數
	public static final int OP_VERIFY_OTP = 25003;    //驗證OTP
	
	// ISEC3.0
	public static final int OP_ISEC3_PKCS7_VERIFY = 31002;
	
	/**
	 * Each soft-key code is the same-named key code plus 500: 5003 becomes 5503, and 5008 to 5011
	 * become 5508 to 5511.
	 */
	public static final int OP_SOFT_KEY_GEN_RSA_KEYPAIR   = 5503;
	public static final int OP_SOFT_KEY_GET_KEYLIST    = 5508;
	public static final int OP_SOFT_KEY_DELETE_KEY    = 5509;
	public static final int OP_SOFT_KEY_WRAP_KEY  = 5510;
	public static final int OP_SOFT_KEY_UNWRAP_KEY    = 5511;  

	/**
	 * Like the int codes, this String is a compile-time constant, so classes compiled against it
	 * keep the inlined text until they are recompiled.
	 */
	public static final String FILE_VERSION = "11.7.26";

}
