/*
 * Keeps each capture's raw payload bytes and its receipt JSON in one row keyed by capture id, and
 * reads either part back on its own.
 */
package dev.calsatix.api.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface EvidenceMapper {
	@Insert("""
			INSERT INTO evidence_previews (capture_id, payload_bytes, receipt_json)
			VALUES (#{captureId}, #{payload}, #{receipt})
			""")
	void insert(
			@Param("captureId") String captureId,
			@Param("payload") byte[] payload,
			@Param("receipt") String receipt);

	@Select("SELECT receipt_json FROM evidence_previews WHERE capture_id = #{captureId}")
	String findReceipt(@Param("captureId") String captureId);

	/**
	 * The bytes alias matches the Payload record component, so MyBatis maps the single column into
	 * the record. An unknown capture id yields null.
	 */
	@Select("SELECT payload_bytes AS bytes FROM evidence_previews WHERE capture_id = #{id}")
	Payload findPayload(@Param("id") String captureId);

	record Payload(byte[] bytes) {
	}
}
