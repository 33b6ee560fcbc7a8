/*
 * Holds the review model configuration as a single row pinned to id 1. findCurrent reads it,
 * insert creates it, and update overwrites every column of it.
 */
package dev.calsatix.api.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ReviewModelMapper {
	/**
	 * The aliases match the ReviewModelRow component names. With no row yet this returns null, and
	 * update then changes nothing, so the first save has to insert.
	 */
	@Select("""
			SELECT base_url AS baseUrl, model_id AS modelId,
			       config_version AS version, encrypted_key AS storedKey
			FROM review_model_config WHERE id = 1
			""")
	ReviewModelRow findCurrent();

	@Insert("""
			INSERT INTO review_model_config
			    (id, base_url, model_id, config_version, encrypted_key)
			VALUES (1, #{baseUrl}, #{modelId}, #{version}, #{storedKey})
			""")
	void insert(ReviewModelRow row);

	@Update("""
			UPDATE review_model_config
			SET base_url = #{baseUrl}, model_id = #{modelId},
			    config_version = #{version}, encrypted_key = #{storedKey}
			WHERE id = 1
			""")
	void update(ReviewModelRow row);
}
