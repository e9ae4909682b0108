/*
 * Parses a three-level JSON region tree into CountryArea records that carry sid, name and parent
 * sid: provinces, their cities and their areas, each level nested under "child". praser flattens
 * every level into one list. praserArea returns a single-element list that holds only the
 * provinces. Both parse the outer array with fastjson and then re-read each element through
 * org.json. Both print parse errors and return whatever was built before the error.
 */
package com.calnolia.zzchatroom.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lidroid.xutils.db.annotation.Table;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 地区对象
 */
@Table(name="CountryArea")
public class CountryArea {

	/**
	 * Local row id for the table mapping; neither parser sets it.
	 */
	private Integer id;
	
	private String sid;
	private String name;
	private String parentsid;
	public CountryArea() {
		super();
	}
	
	/**
	 * All three parameters are strings, so the compiler does not catch swapped arguments; note
	 * that parentSid comes last.
	 */
	public CountryArea(String sid, String name, String parentSid) {
		super();
		this.sid = sid;
		this.name = name;
		this.parentsid = parentSid;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentSid() {
		return parentsid;
	}

	public void setParentSid(String parentSid) {
		this.parentsid = parentSid;
	}
	
	
	/**
	 * 解析省、市、区，全部放入同一个列表
	 * @param jsonStr
	 * @return
	 */
	public static ArrayList<CountryArea> praser(String jsonStr) {
		ArrayList<CountryArea> countryAreaList = new ArrayList<CountryArea>();
		try {
			// 最外层解析
			JSONArray jsonArray = JSON.parseArray(jsonStr);
			
			for (int i = 0; i < jsonArray.size(); i++) {
				
				CountryArea countryPro = new CountryArea();
				
				// Each fastjson element is turned back into text and re-parsed by org.json. Its
				// getString and getJSONArray throw when a key is missing, which ends the whole
				// parse.
				JSONObject provinceItem = new JSONObject(jsonArray.get(i).toString());
				countryPro.setParentSid(provinceItem.getString("parentsid"));
				countryPro.setSid(provinceItem.getString("sid"));
				countryPro.setName(provinceItem.getString("name"));
				
				// Entries are added depth first. A province P with cities C1 (area A1) and C2
				// (area A2) yields P, C1, A1, C2, A2, five entries in all.
				countryAreaList.add(countryPro);
				
				// 解析第二层list
				org.json.JSONArray cityArray = provinceItem.getJSONArray("child");
				
				for (int j = 0; j < cityArray.length(); j++) {
					
					CountryArea countryCity = new CountryArea();
					JSONObject cityItem = cityArray.getJSONObject(j);
					
					countryCity.setParentSid(cityItem.getString("parentsid"));
					countryCity.setSid(cityItem.getString("sid"));
					countryCity.setName(cityItem.getString("name"));
					
					countryAreaList.add(countryCity);
					// 解析第三层
					org.json.JSONArray arerArray = cityItem.getJSONArray("child");
					
					for (int k = 0; k < arerArray.length(); k++) {
						
						CountryArea countryArea = new CountryArea();
						JSONObject areaItem = arerArray.getJSONObject(k);
						
						countryArea.setParentSid(areaItem.getString("parentsid"));
						countryArea.setSid(areaItem.getString("sid"));
						countryArea.setName(areaItem.getString("name"));
						
						countryAreaList.add(countryArea);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return countryAreaList;
	}

	
	/**
	 * 分层解析，返回结果中只包含省份列表
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static ArrayList<ArrayList<CountryArea>> praserArea(String jsonStr) {
		ArrayList<ArrayList<CountryArea>> countryAreaList = new ArrayList<ArrayList<CountryArea>>();
		try {
			// 最外层解析
			JSONArray jsonArray = JSON.parseArray(jsonStr);
			
			// Only provinces land here. Cities and areas are still parsed, so a malformed lower
			// level still aborts the call.
			ArrayList<CountryArea> provinceList = new ArrayList<CountryArea>();
			
			for (int i = 0; i < jsonArray.size(); i++) {
				
				CountryArea province = new CountryArea();
				
				JSONObject provinceItem = new JSONObject(jsonArray.get(i).toString());
				province.setParentSid(provinceItem.getString("parentsid"));
				province.setSid(provinceItem.getString("sid"));
				province.setName(provinceItem.getString("name"));
				
				ArrayList<CountryArea> cityList = new ArrayList<CountryArea>();
				
				// 解析第二层list
				org.json.JSONArray cityArray = provinceItem.getJSONArray("child");
				
				for (int j = 0; j < cityArray.length(); j++) {
					
					CountryArea city = new CountryArea();
					JSONObject cityItem = cityArray.getJSONObject(j);
					
					city.setParentSid(cityItem.getString("parentsid"));
					city.setSid(cityItem.getString("sid"));
					city.setName(cityItem.getString("name"));
					
					
					ArrayList<CountryArea> areaList = new ArrayList<CountryArea>();
					
					// 解析第三层
					org.json.JSONArray arerArray = cityItem.getJSONArray("child");
					
					for (int k = 0; k < arerArray.length(); k++) {
						
						CountryArea area = new CountryArea();
						JSONObject areaItem = arerArray.getJSONObject(k);
						
						area.setParentSid(areaItem.getString("parentsid"));
						area.setSid(areaItem.getString("sid"));
						area.setName(areaItem.getString("name"));
						
						areaList.add(area);
					}
					cityList.add(city);
				}
				provinceList.add(province);
			}
			// Added after the loop, so the result is either one list of all provinces or an empty
			// outer list after any exception. For example, three provinces give an outer size of 1
			// and an inner size of 3.
			countryAreaList.add(provinceList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return countryAreaList;
	}
	
}
