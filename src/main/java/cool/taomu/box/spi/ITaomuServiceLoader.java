package cool.taomu.box.spi;

import java.util.Collection;

/**
 * Looks up SPI implementations by alias, by class, or all at once.
 */
public interface ITaomuServiceLoader<E> {

    /**
     * 根据名称获取对应的实现类
     *
     * @param name Alias注解的名称或者 类名
     * @return E 对象
     */
    E get(String name);

    /**
     * 根据类型获取对应的实现类
     *
     * @param zlass 类型，按其类名查找
     * @return E 对象
     */
    E get(Class<E> zlass);

    /**
     * @return 第一个 E 对象
     */
    E first();

    /**
     * @return  E  对象集合
     */
    Collection<E> getAll();
}
