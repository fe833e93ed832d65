/*
 * Sends one SOAP 1.1 request through ksoap2 and returns the response body, using a lazily created
 * shared instance. GetWebResult wraps a single string argument named sParam in a request under a
 * fixed namespace. It sets the envelope for .NET-style services and gives one method name a much
 * longer transport timeout than the rest.
 */
package cn.lanroren.base.net.soap;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/** 
 * @Description:Soap操作
 */
public class SFAccessClient {
	
	/**
	 * 单例对象
	 */
    private static SFAccessClient instance = null;  
    
    private SFAccessClient() {  
    }  
    
    /**
     *<p>Description: 创建SOAP调用的对象</p>
     * @return SFAccessClient
     */
    public static SFAccessClient getInstance() {  
        if (instance == null) {
        	instance = new SFAccessClient();
        }  
        return instance;  
    }  
      
    /**
     * 获取Web服务的结果
     * @param sInterface 服务接口地址
     * @param sMethod    方法名
     * @param sParam     入参
     * @return Object    返回值信息
     */ 
    public Object GetWebResult(String sInterface, String sMethod, String sParam) throws TimeoutException,IOException, XmlPullParserException {
    	Object result = null;  
        // The same namespace is joined to the method name to form the SOAP action passed to call
        // below.
        String sNamespace = "http://tempuri.org/";
        SoapObject soapObject = new SoapObject(sNamespace, sMethod);
        soapObject.addProperty("sParam", sParam);
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelop.bodyOut = soapObject;
        // dotNet mode makes ksoap2 encode the body the way .NET web services expect.
        envelop.dotNet = true;
        
        HttpTransportSE ht = null;
        // Only the exact method name "Consulting" gets the long timeout of 720000 ms; every other
        // method uses 15000 ms.
        if("Consulting".equals(sMethod))
        {
         // 设置为12分钟
           ht = new HttpTransportSE(sInterface,720000);
        }
        else
        {
          ht = new HttpTransportSE(sInterface,15000);//超时为15s
        }
        try {  
            // The SOAP action is the namespace followed directly by the method name, with no
            // separator added.
            ht.call(sNamespace + sMethod, envelop);  
            // getResponse returns the first property of the response body, which callers turn into
            // text with toString before parsing it as JSON.
            result = envelop.getResponse();  
        } catch (IOException e) {
			 throw e;
		} catch (XmlPullParserException e) {
			 throw e;
		}  
        return result;  
    }
}
