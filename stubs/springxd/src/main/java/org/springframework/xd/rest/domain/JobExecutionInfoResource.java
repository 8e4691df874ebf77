/*
 * Stand-in for Spring XD's org.springframework.xd.rest.domain.JobExecutionInfoResource
 * (spring-xd-rest-domain 1.2/1.3), which no registry serves. Only the members the program calls;
 * read from the admin server's JSON, whose "jobExecution" is a Spring Batch JobExecution as
 * Jackson writes it (id, status, exitStatus, stepExecutions, failureExceptions).
 */
package org.springframework.xd.rest.domain;

import java.util.List;
import java.util.Map;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One execution of an XD job.
 */
public class JobExecutionInfoResource {

	private long executionId;

	/**
	 * job name
	 */
	private String name;

	private JobExecution jobExecution;

	public long getExecutionId() {
		return executionId;
	}

	public String getName() {
		return name;
	}

	public JobExecution getJobExecution() {
		return jobExecution;
	}

	/**
	 * Keeps only the id, status, exit status, step names and statuses, and failure messages from
	 * the JSON; dates, job instance and parameters stay unset, and each failure becomes a
	 * message-only RuntimeException, whereas Spring XD's resource carries the full execution.
	 */
	@JsonProperty("jobExecution")
	@SuppressWarnings("unchecked")
	void setJobExecution(Map<String, Object> json) {
		if (json == null) {
			jobExecution = null;
			return;
		}
		Number id = (Number) json.get("id");
		jobExecution = new JobExecution(id == null ? null : id.longValue());
		if (json.get("status") != null) {
			jobExecution.setStatus(BatchStatus.valueOf((String) json.get("status")));
		}
		if (json.get("exitStatus") != null) {
			jobExecution.setExitStatus(exitStatus((Map<String, Object>) json.get("exitStatus")));
		}
		List<Map<String, Object>> steps = (List<Map<String, Object>>) json.get("stepExecutions");
		if (steps != null) {
			for (Map<String, Object> step : steps) {
				StepExecution stepExecution = jobExecution.createStepExecution((String) step.get("stepName"));
				if (step.get("status") != null) {
					stepExecution.setStatus(BatchStatus.valueOf((String) step.get("status")));
				}
				if (step.get("exitStatus") != null) {
					stepExecution.setExitStatus(exitStatus((Map<String, Object>) step.get("exitStatus")));
				}
			}
		}
		List<Map<String, Object>> failures = (List<Map<String, Object>>) json.get("failureExceptions");
		if (failures != null) {
			for (Map<String, Object> failure : failures) {
				jobExecution.addFailureException(new RuntimeException((String) failure.get("message")));
			}
		}
	}

	private static ExitStatus exitStatus(Map<String, Object> json) {
		return new ExitStatus((String) json.get("exitCode"), (String) json.get("exitDescription"));
	}
}
