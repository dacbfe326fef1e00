/*
 * Holds a parsed screen description: an array of ComponentModel entries, style maps, layout
 * parameters and the integer flags instance, active and enabled. Inner classes carry each
 * component's args, API call settings, caching settings and layout sizes. The lookup methods scan
 * the components array in order and compare strings ignoring case, matching by name, uid, args
 * type or detail-segue target, and return null when nothing matches. Most lookups catch
 * exceptions, so a null array or a null field ends the search and gives null or a partial result
 * instead of throwing. The inner classes are non-static, so each instance belongs to an enclosing
 * ComponentWrapper.
 */
package com.zentetix.framework.components;

import java.util.HashMap;
import java.util.Hashtable;

public class ComponentWrapper {
	
	public static String COMPONENT_TYPE_TABLEVIEW = "table_view";
	public static String COMPONENT_NAME_DETAIL_SEGUE = "detail_segue";	
	public static String COMPONENT_NAME_CONTROLLER_CATEGORIES = "controller_categories";
	public static String COMPONENT_NAME_CONTROLLER_MAP = "map_view";
	public static String COMPONENT_NAME_IMAGE_VIEW = "image_view";
	public static String COMPONENT_NAME_TEXT_VIEW = "text_view";
	public static String COMPONENT_NAME_WEB_VIEW = "web_view";
	public static String COMPONENT_NAME_CONTROLLER_GPS = "gps_component";
	public static String COMPONENT_NAME_CONTROLLER_DISPLAY_SIZE = "display_size_component";
	public static String COMPONENT_NAME_CONTROLLER_INFORYOU = "inforyou_component";
	public static String COMPONENT_NAME_CONTROLLER_ADVERTISING = "banner_ad";
	public static String COMPONENT_NAME_DATA_SOURCE = "data_source";
	
	private int instance;	
	public int getInstance() {
		return instance;
	}
	public void setInstance(int instance) {
		this.instance = instance;
	}
	
	private int active;
	private int enabled;
	
	public int getActive() {
		return active;
	}
	public void setActive(int active) {
		this.active = active;
	}
	public int getEnabled() {
		return enabled;
	}
	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}
	/**
	 * Top-level components searched by the lookup methods below; getComponentById also looks one
	 * level down, into each entry's own components array.
	 */
	private ComponentModel[] components;
	private HashMap[] styles;
	
	public ComponentModel[] getComponents() {
		return components;
	}
	public void setComponents(ComponentModel[] components) {
		this.components = components;
	}
	
	
	
	public HashMap[] getStyles() {
		return styles;
	}

	public void setStyles(HashMap[] styles) {
		this.styles = styles;
	}

	/**
	 * Returns the nested components of a model. If the model is null, the NullPointerException
	 * from the call is caught, so the method returns null instead.
	 */
	private ComponentModel[] getChildComponents(ComponentModel model){
		ComponentModel[] components = null;
		try{
			components = model.getComponents();
		}catch (Exception e) {
		}
		return components;
	}
	
	// Finds the detail segue component that points to the given target uid
	public ComponentModel getTouchComponentByTargetId(String targetId){
		ComponentModel ret = null;
		for (ComponentModel cmp : components) {
			if(cmp.getArgs() != null && cmp.getArgs().getType() != null
					&& cmp.getArgs().getType().compareToIgnoreCase(COMPONENT_NAME_DETAIL_SEGUE) == 0
					&& cmp.getTarget_uid().compareToIgnoreCase(targetId) == 0){
				ret = cmp;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the first top-level entry whose name equals name, ignoring case; children are not
	 * searched. A null array, a null entry name or a null argument raises an exception that is
	 * caught. The scan then stops at that point and returns null, even if a later entry would have
	 * matched.
	 */
	public ComponentModel getComponentByName(String name){
		ComponentModel model = null;
		try{
			for (ComponentModel cmp : components) {
				String cmpName = cmp.getName();
				if(cmpName.compareToIgnoreCase(name) == 0){
					model = cmp;
					break;
				}
			}
		}catch(Exception e){
			
		}
		return model;
	}
	
	// Searches top-level components and their direct children
	public ComponentModel getComponentById(String uid){
		ComponentModel model = null;
		try{
			for (ComponentModel cmp : components) {
				String cmpUid = cmp.getUid();
				if(cmpUid.compareToIgnoreCase(uid) == 0){
					model = cmp;
					return model;
				}
				ComponentModel[] childComponents = getChildComponents(cmp);
				if(childComponents != null){
					for (ComponentModel childModel : childComponents) {
						String childUid = childModel.getUid();
						if(childUid.compareToIgnoreCase(uid) == 0){
							model = childModel;
							break;
						}
					}
				}
			}
		}catch(Exception e){
			
		}
		return model;
	}
	
	/**
	 * componentType starts as the empty string and stays empty when args is null, because the
	 * inner catch absorbs that exception. Such an entry therefore matches only when type is itself
	 * empty. A null args type is skipped by the null check, and a null components array is caught
	 * by the outer try, which gives null.
	 */
	public ComponentModel getComponentByType(String type){
		ComponentModel model = null;
		try{
			for (ComponentModel cmp : components) {
				String componentType = "";
				try{
					componentType = cmp.getArgs().getType();
				}catch(Exception e){
					
				}
				if(componentType != null && componentType.compareToIgnoreCase(type) == 0){
					model = cmp;
					break;
				}
			}
		}catch(Exception e){
			
		}
		return model;
	}
	
	
	/**
	 * Layout for the wrapper as a whole; each Args has its own separate layout_params.
	 */
	private LayoutParams layout_params;
	
	public LayoutParams getLayout_params() {
		return layout_params;
	}
	public void setLayout_params(LayoutParams layout_params) {
		this.layout_params = layout_params;
	}
	
	public class Cache{
		private String provider;
		private Args args;
		
		public Cache(){}
		
		public Cache(String provider, Args args){
			this.provider = provider;
			this.args = args;
		}
		
		public String getProvider() {
			return provider;
		}
		public void setProvider(String provider) {
			this.provider = provider;
		}
		public Args getArgs() {
			return args;
		}
		public void setArgs(Args args) {
			this.args = args;
		}
		
	}
	
	/**
	 * Sizes are held as strings, so callers must do any parsing. The no-argument constructor
	 * leaves width, height and weight empty and fixed_content at 0, while the four-argument
	 * constructor stores whatever it is given, including null.
	 */
	public class LayoutParams{
		private String width = "";
		private String height = "";
		private String weight = "";
		private int fixed_content = 0;
		
		public LayoutParams(){}
		
		public LayoutParams(String width, String height, String weight, int fixed_content){
			this.width = width;
			this.height = height;
			this.weight = weight;
			this.fixed_content = fixed_content;
		}

		public String getWidth() {
			return width;
		}

		public void setWidth(String width) {
			this.width = width;
		}

		public String getHeight() {
			return height;
		}

		public void setHeight(String height) {
			this.height = height;
		}

		public String getWeight() {
			return weight;
		}

		public void setWeight(String weight) {
			this.weight = weight;
		}
		public int getFixed_content() {
			return fixed_content;
		}
		public void setFixed_content(int fixed_content) {
			this.fixed_content = fixed_content;
		}
		
		

	}
	
	/**
	 * Describes a remote call as an end point, a method string and string-to-string args; a
	 * Hashtable rejects null keys and values.
	 */
	public class Api{
		private String end_point = "";
		private String method = "";
		private Hashtable<String, String> args;
		
		public Api(){			
		}
		
		public Api(String end_point, String method, Hashtable<String, String> args){
			this.end_point = end_point;
			this.method = method;
			this.args = args;
		}

		public String getEnd_point() {
			return end_point;
		}

		public void setEnd_point(String end_point) {
			this.end_point = end_point;
		}

		public String getMethod() {
			return method;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public Hashtable<String, String> getArgs() {
			return args;
		}

		public void setArgs(Hashtable<String, String> args) {
			this.args = args;
		}
		
	}
	
	/**
	 * Per-component configuration. Strings default to empty, maps to empty HashMaps and the
	 * HashMap arrays to zero-length arrays, so those fields can be read without null checks.
	 * layout_params, static_data and api start as null. The long constructor replaces every
	 * default, so any null argument stays null.
	 */
	public class Args{
		private String userid = "";
		private String type = "";
		private String target = "";	
		private String lat = "";
		private String lng = "";
		private String direction = "";
		private String params_format = "";
		private String segue = "";
		private String template = "";
		private String title_button = "";
		private HashMap<String, Object> build_args = new HashMap<String, Object>();
		private String controller_class = "";
		private HashMap<String, Object> action = new HashMap<String, Object>();
		private HashMap[] controller_sequence = new HashMap[0];
		private HashMap[] routes = new HashMap[0];
		private LayoutParams layout_params = null;
		
		private DataModel static_data = null;
		
		private Api api;
		
		public HashMap[] getController_sequence() {
			return controller_sequence;
		}
		public void setController_sequence(HashMap[] controller_sequence) {
			this.controller_sequence = controller_sequence;
		}
		/**
		 * Backed by the field title_button, although the accessor names say button_title.
		 */
		public String getButton_title() {
			return title_button;
		}
		public void setButton_title(String button_title) {
			this.title_button = button_title;
		}
		public HashMap[] getRoutes() {
			return routes;
		}
		public void setRoutes(HashMap[] routes) {
			this.routes = routes;
		}
		public DataModel getStatic_data() {
			return static_data;
		}
		public void setStatic_data(DataModel static_data) {
			this.static_data = static_data;
		}
		public String getTemplate() {
			return template;
		}
		public void setTemplate(String template) {
			this.template = template;
		}
		public String getDirection() {
			return direction;
		}
		public void setDirection(String direction) {
			this.direction = direction;
		}
		public HashMap<String, Object> getBuild_args() {
			return build_args;
		}
		public void setBuild_args(HashMap<String, Object> build_args) {
			this.build_args = build_args;
		}
		public String getController_class() {
			return controller_class;
		}
		public void setController_class(String controller_class) {
			this.controller_class = controller_class;
		}
		public LayoutParams getLayout_params() {
			return layout_params;
		}
		public void setLayout_params(LayoutParams layout_params) {
			this.layout_params = layout_params;
		}
		public String getParams_format() {
			return params_format;
		}
		
		public String getSegue() {
			return segue;
		}
		public void setSegue(String segue) {
			this.segue = segue;
		}
		public void setParams_format(String params_format) {
			this.params_format = params_format;
		}

		public String getUserid() {
			return userid;
		}
		public void setUserid(String userid) {
			this.userid = userid;
		}
		public String getLat() {
			return lat;
		}
		public void setLat(String lat) {
			this.lat = lat;
		}
		public String getLng() {
			return lng;
		}
		public void setLng(String lng) {
			this.lng = lng;
		}

		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getTarget() {
			return target;
		}
		public void setTarget(String target) {
			this.target = target;
		}

		public Api getApi() {
			return api;
		}
		public void setApi(Api api) {
			this.api = api;
		}
		/**
		 * Reads and writes the same layout_params field as getLayout_params and setLayout_params,
		 * so the two pairs see each other's changes.
		 */
		public LayoutParams getParams() {
			return layout_params;
		}
		public void setParams(LayoutParams params) {
			this.layout_params = params;
		}
		
		public HashMap<String,Object> getAction() {
			return action;
		}
		
		public void setAction(HashMap<String, Object> action) {
			this.action = action;
		}
		public Args() {
			
		}
		public Args(String userid, String type, String target,
				Api api, String lat, String lng, String direction, String params_format, 
				String segue, String template, String title_button, HashMap<String,Object> build_args, 
				String controller_class, HashMap<String, Object> action, HashMap[] controller_sequence,
				HashMap[] routes, LayoutParams layout_params, DataModel static_data) {
			super();
			this.userid = userid;
			this.type = type;
			this.target = target;
			this.api = api;
			this.lat = lat;
			this.lng = lng;
			this.direction = direction;
			this.params_format = params_format;
			this.segue = segue;
			this.template = template;
			this.title_button = title_button;
			this.build_args = build_args;
			this.controller_class = controller_class;
			this.action = action;
			this.controller_sequence = controller_sequence;
			this.routes = routes;
			this.layout_params = layout_params;
			this.static_data = static_data;
		}
		
		
		
	}

	/**
	 * One node in the component tree, made of identity strings, optional nested components, args
	 * and caching. getComponentById looks into components for only one level.
	 */
	public class ComponentModel{
		private String name = "";
		private String uid = "";
		private String target_uid = "";
		
		private ComponentModel[] components;
		private Args args;		
		private Cache caching;
		
		public ComponentModel(){}
		
		public ComponentModel(String name, String uid, String target_uid,
				ComponentModel[] components, Args args, Cache caching) {
			super();
			this.name = name;
			this.uid = uid;
			this.target_uid = target_uid;
			this.components = components;
			this.args = args;
			this.caching = caching;
		}
		
		public ComponentModel[] getComponents() {
			return components;
		}
		public void setComponents(ComponentModel[] components) {
			this.components = components;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getUid() {
			return uid;
		}
		public void setUid(String uid) {
			this.uid = uid;
		}
		public String getTarget_uid() {
			return target_uid;
		}
		public void setTarget_uid(String target_uid) {
			this.target_uid = target_uid;
		}

		public Args getArgs() {
			return args;
		}

		public void setArgs(Args args) {
			this.args = args;
		}

		public Cache getCaching() {
			return caching;
		}

		public void setCaching(Cache caching) {
			this.caching = caching;
		}		
		
	}

}
