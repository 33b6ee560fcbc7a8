/*
 * Tracks each short review as a state machine in short_reviews, and its per-segment attempts in
 * review_segment_attempts. reserve starts a review as PENDING. It can then move to CANCELLING, and
 * it ends COMPLETE or FAILED; resume returns a FAILED review to PENDING. Each transition's WHERE
 * clause names its allowed source states, so a late or repeated call matches no row and cannot
 * overwrite a finished review. Attempts open only while the review is PENDING.
 */
package dev.calsatix.api.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ShortReviewMapper {
	@Insert("""
			INSERT INTO short_reviews (request_id,capture_id,model_version,prompt_version,state,prompt_text,input_json,preview_json)
			VALUES (#{id},#{captureId},#{version},#{promptVersion},'PENDING',#{instructions},#{input},#{preview})
			""")
	void reserve(String id, String captureId, long version, String promptVersion, String instructions, String input, String preview);

	@Select("""
			SELECT capture_id AS captureId, model_version AS modelVersion, prompt_version AS promptVersion,
			       state, failure_code AS failureCode, preview_json AS preview, input_json AS inputJson
			FROM short_reviews WHERE request_id=#{id}
			""")
	Job job(String id);

	/**
	 * Returns 1 only when the review was still PENDING; 0 means it had already moved on, and
	 * nothing is written.
	 */
	@Update("""
			UPDATE short_reviews SET state='COMPLETE',report_json=#{report},summary_json=#{summary},usage_json=#{usage}
			WHERE request_id=#{id} AND state='PENDING'
			""")
	int complete(String id, String report, String summary, String usage);

	/**
	 * The updated row is read back through FINAL TABLE, so the caller learns which code was
	 * actually stored. A CANCELLING review records REVIEW_CANCELLED whatever code is passed in.
	 * Null means the review was neither PENDING nor CANCELLING.
	 */
	@Select(affectData=true,value="""
			SELECT failure_code FROM FINAL TABLE (
			    UPDATE short_reviews
			    SET failure_code=CASE WHEN state='CANCELLING' THEN 'REVIEW_CANCELLED' ELSE #{code} END,
			        state='FAILED',usage_json=#{usage}
			    WHERE request_id=#{id} AND state IN ('PENDING','CANCELLING'))
			""")
	String fail(String id, String code, String usage);

	/**
	 * Returns 0 once the review has left PENDING, including on a repeated cancel request.
	 */
	@Update("UPDATE short_reviews SET state='CANCELLING' WHERE request_id=#{id} AND state='PENDING'")
	int requestCancellation(String id);

	/**
	 * Has no id filter, so it fails every unfinished review at once. Reviews whose cancellation
	 * was requested keep the cancelled outcome.
	 */
	@Update("""
			UPDATE short_reviews SET failure_code=CASE WHEN state='CANCELLING' THEN 'REVIEW_CANCELLED' ELSE 'REVIEW_INTERRUPTED' END,
			       state='FAILED' WHERE state IN ('PENDING','CANCELLING')
			""")
	void recoverInterrupted();

	/**
	 * Must run before deleteLegacyReviews, because this subquery finds the attempts through the
	 * short_reviews rows that call removes.
	 */
	@Delete("""
			DELETE FROM review_segment_attempts WHERE request_id IN
			    (SELECT request_id FROM short_reviews WHERE prompt_version LIKE 'process-%')
			""")
	int deleteLegacyAttempts();

	@Delete("DELETE FROM short_reviews WHERE prompt_version LIKE 'process-%'")
	int deleteLegacyReviews();

	@Update("UPDATE short_reviews SET state='PENDING',failure_code=NULL WHERE request_id=#{id} AND state='FAILED'")
	int resume(String id);

	@Select("""
			SELECT facts_json FROM review_segment_attempts
			WHERE request_id=#{id} AND facts_json IS NOT NULL ORDER BY segment_no
			""")
	List<String> savedSegments(String id);

	/**
	 * The INSERT copies a row from short_reviews only while the review is PENDING. A cancelling,
	 * finished or unknown review therefore inserts nothing and returns null; otherwise the
	 * generated attempt_id is returned.
	 */
	@Select(affectData=true,value="""
			SELECT attempt_id FROM FINAL TABLE (
			    INSERT INTO review_segment_attempts(request_id,segment_no)
			    SELECT request_id,#{segment} FROM short_reviews WHERE request_id=#{id} AND state='PENDING')
			""")
	Long beginAttempt(String id, int segment);

	/**
	 * The finished=FALSE guard closes each attempt once; a later call, including one after
	 * recoverAttempts, changes nothing.
	 */
	@Update("""
			UPDATE review_segment_attempts SET facts_json=#{checkpoint},usage_json=#{usage},failure_code=#{failure},finished=TRUE
			WHERE attempt_id=#{attempt} AND finished=FALSE
			""")
	void finishAttempt(long attempt, String checkpoint, String usage, String failure);

	@Update("UPDATE review_segment_attempts SET finished=TRUE,failure_code='REVIEW_INTERRUPTED' WHERE finished=FALSE")
	void recoverAttempts();

	@Select("SELECT COUNT(*) FROM review_segment_attempts WHERE request_id=#{id} AND facts_json IS NOT NULL")
	int completedSegments(String id);

	@Select("SELECT usage_json FROM review_segment_attempts WHERE request_id=#{id} ORDER BY attempt_id")
	List<String> attemptUsages(String id);

	@Select("SELECT report_json FROM short_reviews WHERE request_id=#{id} AND state='COMPLETE'")
	String report(String id);

	/**
	 * A null sessionPath drops both JSON filters. Reviews named as the baseline or candidate of
	 * any comparison are excluded; the id is wrapped in quotes so it equals the JSON string value.
	 */
	@Select("""
			<script>
			SELECT summary_json FROM short_reviews AS report WHERE state='COMPLETE'
			<if test="sessionPath != null">
			    AND (summary_json FORMAT JSON)."sessionPath" = #{sessionPath} FORMAT JSON
			    AND (summary_json FORMAT JSON)."sourceAgent" = #{agent} FORMAT JSON
			</if>
			AND NOT EXISTS (
			    SELECT 1 FROM benchmark_comparisons AS comparison
			    WHERE ((comparison.comparison_json FORMAT JSON)."baseline")."requestId" = CONCAT('"', report.request_id, '"') FORMAT JSON
			       OR ((comparison.comparison_json FORMAT JSON)."candidate")."requestId" = CONCAT('"', report.request_id, '"') FORMAT JSON
			)
			ORDER BY created_at DESC, request_id DESC LIMIT #{limit} OFFSET #{offset}
			</script>
			""")
	List<String> history(String sessionPath, String agent, int limit, int offset);

	record Job(String captureId, long modelVersion, String promptVersion, String state, String failureCode, String preview, String inputJson) {
	}
}
