/*
 * A MyBatis mapper whose annotated SQL creates the item table if it is absent, inserts a row by id
 * and name, and reads a name back by id, with @Param names matching the #{} placeholders.
 */
package cool.taomu.box.ioc.guice.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface ItemMapper {
    @Update("create table if not exists item (id int primary key, name varchar(50))")
    void create();

    @Insert("insert into item (id, name) values (#{id}, #{name})")
    void insert(@Param("id") int id, @Param("name") String name);

    @Select("select name from item where id = #{id}")
    String name(@Param("id") int id);
}
