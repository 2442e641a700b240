/*
 * Serves Dubbo generic calls by passing them to the PApp request handler. The target service ID
 * comes from the "interface" attachment of the RPC context, and the first argument must be a
 * GenericParam whose params map becomes the ServiceRequest; the method name and parameter types
 * are not used. The response model is returned wrapped in a GenericResult. When there is no model,
 * a map holding only responseCode and responseMsg is returned instead.
 */
package com.pingan.pafa.papp.protocol.dubbo;

import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.service.GenericException;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.garnonia.pafa.ac.dubbo.GenericParam;
import com.garnonia.pafa.ac.dubbo.GenericResult;
import com.garnonia.pafa.app.dto.ServiceRequest;
import com.garnonia.pafa.app.dto.ServiceResponse;
import com.pingan.pafa.papp.PApp;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Dubbo 泛化服务
 */
public class ESADubboGenericService implements GenericService{

	/**
	 * 日志控制句柄
	 */
	protected static  Log  log=LogFactory.getLog(ESADubboGenericService.class);
	/* (non-Javadoc)
	 * @see com.alibaba.dubbo.rpc.service.GenericService#$invoke(java.lang.String, java.lang.String[], java.lang.Object[])
	 */
	@Override
	public Object $invoke(String method, String[] parameterTypes, Object[] args)
			throws GenericException {
		RpcContext context=RpcContext.getContext();
		String esaName=context.getAttachment("interface");
		if(esaName==null){
			throw new IllegalArgumentException("Requried <interface>  in RpcContext.");
		}
		Object firstArg= (args !=null && args.length>0) ?args[0]:null;
		// A first argument of another type fails here with ClassCastException; null or empty args
		// fall through to the null check.
		GenericParam params=(GenericParam)firstArg;
		if(params==null){
			throw new IllegalArgumentException("Requried <GenericParam> argument.");
		}
		if(log.isDebugEnabled()){
			log.debug("Handle esa<"+esaName+">.");
		}
		Map<?,?> result=handleAction(params.getParams(),esaName);
		return new GenericResult(result);
	}
	
	/**
	 * 发起业务处理
	 * @param params 参数定义
	 * @param esaName  ESA名称
	 * @return 返回值
	 */
	protected Map<?,?> handleAction(Map<?,?> params,String esaName){
		ServiceRequest sr=new ServiceRequest((Map)params);
		sr.setRequestedServiceID(esaName);
		ServiceResponse response=PApp.getInstance().handleRequest(sr);
		// With no response, the caller receives a GenericResult wrapping null.
		if(response==null){
			return null;
		}
		Map<?,?> model=response.getModel();
		if(model ==null){
			// Without a model, only the code and message reach the caller, e.g. {responseCode,
			// responseMsg} from the response.
			HashMap<Object,Object> result=new HashMap<Object,Object>();
			result.put("responseCode", response.getResponseCode());
			result.put("responseMsg", response.getResponseMsg());
			return result;
		}
		return model;
	}

}
