/*
 * Keeps one model or policy JSON saved through the REST API, with its API type, a date string and
 * a creation time in milliseconds. The creation time is fixed in the constructor and has no
 * setter. genarateKey builds the record key from the type and that time.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * A model or policy JSON saved through the REST API (_HOST/RESTAPI_RESULT), stamped at creation.
 */
public class RestApiResult implements DataSerializable {

	private static final long serialVersionUID = 5889194092452280862L;

	private String model;
	private String policy;
	private String apiType;
	private String createDate;
	private Long createTime;

	public RestApiResult() {
		this.createTime = System.currentTimeMillis();
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public String getApiType() {
		return apiType;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public Long getCreateTime() {
		return createTime;
	}

	/**
	 * "<apiType>_<createTime>", e.g. "model_1700000000000"; just the time without a type.
	 */
	public String genarateKey() {
		// With apiType "policy" and createTime 1700000000000 the key is "policy_1700000000000"; a
		// null or empty type gives just "1700000000000". Two results of one type made in the same
		// millisecond get the same key.
		return StringUtils.isEmpty(apiType) ? String.valueOf(createTime) : apiType + "_" + createTime;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}
}
