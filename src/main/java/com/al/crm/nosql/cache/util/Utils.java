package com.al.crm.nosql.cache.util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URI;

import com.al.crm.nosql.cache.impl.RedisDBInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Utils {
	private static final int DEFAULT_PORT = 6379;
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * The method declared by clz itself, or null when it declares none of that signature.
	 */
	public static Method getDeclaredMethod(Class<?> clz, String name, Class<?>... parameterTypes){
		try{
			return clz.getDeclaredMethod(name, parameterTypes);
		} catch(NoSuchMethodException e){
			return null;
		}
	}

	/**
	 * For a varargs method the trailing arguments are packed into an array of its component
	 * type, unless the caller already passed that array.
	 */
	public static Object[] getParamArray(Method method, Object[] args){
		if(!method.isVarArgs()){
			return args;
		}
		Class<?>[] types = method.getParameterTypes();
		int fixed = types.length - 1;
		if(args.length == types.length && types[fixed].isInstance(args[fixed])){
			return args;
		}
		Object[] params = new Object[types.length];
		System.arraycopy(args, 0, params, 0, fixed);
		Object varArgs = Array.newInstance(types[fixed].getComponentType(), args.length - fixed);
		for(int i = fixed; i < args.length; i++){
			Array.set(varArgs, i - fixed, args[i]);
		}
		params[fixed] = varArgs;
		return params;
	}

	/**
	 * Reads redis://[:password@]host[:port][/db]; port 6379, db 0 and password null where the URL
	 * leaves them out.
	 */
	public static RedisDBInfo getRedisDBInfoFromURI(String uri, int timeout){
		URI redisUri = URI.create(uri.trim());
		int port = redisUri.getPort() > 0 ? redisUri.getPort() : DEFAULT_PORT;
		String password = null;
		String userInfo = redisUri.getUserInfo();
		if(userInfo != null && userInfo.indexOf(':') >= 0){
			password = userInfo.split(":", 2)[1];
		}
		int db = 0;
		String path = redisUri.getPath();
		if(path != null && path.length() > 1){
			db = Integer.parseInt(path.substring(1));
		}
		return new RedisDBInfo(redisUri.getHost(), port, password, db, timeout);
	}

	public static boolean isBasicType(Class<?> clz){
		return clz == String.class || clz.isPrimitive() || clz == Integer.class || clz == Long.class
				|| clz == Short.class || clz == Byte.class || clz == Double.class || clz == Float.class
				|| clz == Boolean.class || clz == Character.class;
	}

	public static boolean isPossibleJSON(String value){
		if(value == null){
			return false;
		}
		String text = value.trim();
		return (text.startsWith("{") || text.startsWith("[")) && (text.endsWith("}") || text.endsWith("]"));
	}

	/**
	 * Reads back what AbstractCache.buildCacheObject writes: {"class":name,"value":...}, the value
	 * read as the class of that name.
	 */
	public static Object getObjFromJson(String json) throws IOException, ClassNotFoundException {
		JsonNode node = MAPPER.readTree(json);
		if(node == null || !node.has("class") || !node.has("value")){
			throw new IOException("The JSON names no class: " + json);
		}
		Class<?> clz = Class.forName(node.get("class").asText());
		return MAPPER.treeToValue(node.get("value"), clz);
	}
}
